/*
 * Fetches the next page of an Elasticsearch SQL query by posting its cursor to the SQL endpoint in
 * JSON format, choosing the _xpack path for ES 6 and lower. The parsed rows and any following
 * cursor are wrapped in an ESRowContainer so that reading can continue.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

/**
 * 根据游标继续查询数据
 */
public class CursorAction extends ESAction<ESQueryCompletionResponse> {
    private final String cursor;

    public CursorAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String cursor) {
        super(context, ds, tenantId, accountId);
        this.cursor = cursor;
    }

    @Override
    protected HttpRequest build() {
        String uri = "";
        if(getESVersion() <= 6) {
            uri += "/_xpack/sql?format=json";
        }else {
            uri += "/_sql?format=json";
        }
        HttpRequest request = createRequest(uri, HttpRequest.ContentType.JSON, HttpRequest.RequestType.POST);
        Map<String,String> data = new HashMap<>();
        data.put("cursor", cursor);
        request.setData(object2Json(data));
        return request;
    }

    @Override
    public ESQueryCompletionResponse parse(String result) throws JsonProcessingException {
        JsonNode root = OBJECT_MAPPER.readTree(result);
        JsonNode nextCursor = root.get("cursor");
        // A response without a cursor gives a null key to the container.
        String cursorKey = nextCursor == null ? null : nextCursor.asText();
        // The rows iterator is handed over without copying, so rows are read from the parsed JSON
        // tree as the container advances.
        ESRowContainer rowContainer = new ESRowContainer(context, ds, null, tenantId, accountId, cursorKey, root.get("rows").iterator());
        return new ESQueryCompletionResponse(rowContainer, null);
    }
}
