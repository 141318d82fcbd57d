// Stand-in for the platform's Elasticsearch helper: the major version from GET / on the configured address.
package kd.bos.government.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ElasticSearchUtil {

    public static int getVersion(ElasticsearchConfig config) {
        RestClientBuilder builder = RestClient.builder(new HttpHost(config.getHost(), config.getPort(), config.getScheme()));
        if (config.getUsername() != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(config.getUsername(), config.getPassword()));
            builder.setHttpClientConfigCallback(c -> c.setDefaultCredentialsProvider(credentials));
        }
        try (RestClient client = builder.build()) {
            String body = EntityUtils.toString(client.performRequest(new Request("GET", "/")).getEntity());
            String number = new ObjectMapper().readTree(body).path("version").path("number").asText();
            return Integer.parseInt(number.substring(0, number.indexOf('.')));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
