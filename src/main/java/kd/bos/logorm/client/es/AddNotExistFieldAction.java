/*
 * Adds field properties to the mapping of a table's index by sending a PUT with the serialized
 * MappingPropertiesObject to that index's _mapping endpoint. The index name is built from the
 * table name and the current date, and the response body is ignored.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;

import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

public class AddNotExistFieldAction extends ESAction<CompletionResponse> {
    private final String tableName;
    private final MappingPropertiesObject propertiesObject;

    public AddNotExistFieldAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String tableName, MappingPropertiesObject propertiesObject) {
        super(context, ds, tenantId, accountId );
        this.tableName = tableName;
        this.propertiesObject = propertiesObject;
    }

    @Override
    protected HttpRequest build() {
        String idxName = getIndexAllName(tableName, new Date());

        String uri = "/%s/_mapping";
        // For ES 6 and lower, include_type_name=false lets the mapping body be sent without a type
        // level.
        if(getESVersion() <= 6) {
            uri += "?include_type_name=false";
        }
        // Only the %s is replaced with the index name, so the query string added above stays after
        // the path.
        String endpoint = String.format(uri, idxName);
        HttpRequest httpRequest = createRequest(endpoint, HttpRequest.ContentType.JSON, HttpRequest.RequestType.PUT);
        httpRequest.setData(object2Json(propertiesObject));
        return httpRequest;
    }

    @Override
    protected CompletionResponse parse(String result) throws JsonProcessingException {
        return new CompletionResponse() {
        };
    }
}
