/*
 * Fetches the mapping of the table's index for the current date and returns its top-level field
 * names and types. On version 6 and below it requests the typed "_doc" mapping with
 * include_type_name and reads mappings._doc.properties; later versions use the typeless mapping
 * and read mappings.properties. Only the first index key in the response is used.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.Iterator;

import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.exception.es.IndexNotFoundException;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.ObjectMapperUtils;

public class GetIndexFieldAction extends ESAction<GetIndexFieldResponse> {
	
	private final String tableName;

	protected GetIndexFieldAction(String tableName, final RequestContext context, final ESDataSource ds, final String tenantId,
			final String accountId) {
		super(context, ds, tenantId, accountId);
		this.tableName = tableName;
	}

	@Override
	protected HttpRequest build() {
		String idx = getIndexAllName(tableName, new Date());
        String uri = "/%s";
        
        // For index "x" on version 6 the endpoint becomes
        // "/x/_doc/_mapping?include_type_name&pretty=true", and on version 7 it becomes
        // "/x/_mapping?pretty=true".
        if (getESVersion() <= 6) {
            uri = uri + "/_doc/_mapping?include_type_name&pretty=true";
        }else {
            uri = uri + "/_mapping?pretty=true";
        }

		return createRequest(String.format(uri, idx), null, HttpRequest.RequestType.GET);
	}

	@Override
	protected GetIndexFieldResponse parse(String result) throws JsonProcessingException {
		ObjectNode root = (ObjectNode) ObjectMapperUtils.getMapper(false).readTree(result);
		Iterator<String> indexIterator = root.fieldNames();
		// An empty JSON object means no index answered: versions 6 and below raise a generic error
		// holding the raw result, while later versions raise IndexNotFoundException, which
		// FieldUpdateAction treats as nothing to update.
		if(!indexIterator.hasNext()) {
		    if(getESVersion() <= 6) {
		        throw LogORMExceptionFactory.createWithContext("Get index:%s field but not return %s.", getIndexAllName(tableName, new Date()), result);
		    }else {
	            throw new IndexNotFoundException("no index[" + tableName + "] found");
	        }
		}
		String indexName = indexIterator.next();
		GetIndexFieldResponse response = new GetIndexFieldResponse(indexName);
        root = (ObjectNode)root.get(indexName).get("mappings");
        if (getESVersion() <= 6) {
            root = (ObjectNode) root.get("_doc").get("properties");
        }else {
            root = (ObjectNode) root.get("properties");
        }
        Iterator<String> fieldNameIterator = root.fieldNames();
        while(fieldNameIterator.hasNext()) {
            String fieldName = fieldNameIterator.next();
            JsonNode type = root.get(fieldName);
            // Only top-level properties are recorded, as type text plus name. Nested properties
            // are not descended into; a property without a type is an object field.
            response.add(type.path("type").asText("object"), fieldName);
        }
        return response;
	}
	
    /**
     * Returns the same index name build() uses, computed again for the current date.
     */
    public String getAllIndex() {
        return getIndexAllName(tableName, new Date());
    }
}
