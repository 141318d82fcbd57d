/*
 * Looks up the Elasticsearch data source for the tenant and account and runs one
 * FieldUpdateAction, which adds the entity's missing columns to the index mapping.
 */
package kd.bos.logorm.client.es;

import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.datasource.es.ESDataSourceProviderImpl;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.logorm.request.RequestContext;

public class ElasticFieldUpdateManager {
    
    public static void updateField(String entityName ,RequestContext context, String tenantId, String accountId, EntityMetadataContext entityMetadataContext){
        ESDataSource dataSource = ESDataSourceProviderImpl.getInstance().getDataSource(tenantId, accountId);
        FieldUpdateAction fieldUpdateAction = new FieldUpdateAction(entityName, context, tenantId, accountId, dataSource, entityMetadataContext);
        fieldUpdateAction.execute();
    }
}
