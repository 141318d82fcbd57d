/*
 * Each call to get builds a new ElasticSearchClient over the data source provider returned by
 * ESDataSourceProviderImpl.getInstance().
 */
package kd.bos.logorm.impl;

import kd.bos.logorm.client.Client;
import kd.bos.logorm.client.ElasticSearchClient;
import kd.bos.logorm.datasource.es.ESDataSourceProviderImpl;

public class ClientProvider {
    public Client get() {
        return new ElasticSearchClient(ESDataSourceProviderImpl.getInstance());
    }
}
