/*
 * Releases an Elasticsearch SQL cursor by posting {"cursor": ...} to the SQL close endpoint. The
 * path depends on the ES version: the _xpack prefix is used for 6 and lower.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

/**
 * 关闭游标
 */
public class CloseCursorAction extends ESAction<CompletionResponse> {
    private final String cursor;


    public CloseCursorAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String cursor) {
        super(context, ds, tenantId, accountId);
        this.cursor = cursor;
    }

    @Override
    protected HttpRequest build() {
        String uri = "";
        if(getESVersion() <= 6) {
            uri += "/_xpack/sql/close";
        }else {
            uri += "/_sql/close";
        }
        HttpRequest request = createRequest(uri, HttpRequest.ContentType.JSON, HttpRequest.RequestType.POST);
        Map<String,String> data = new HashMap<>();
        data.put("cursor", cursor);
        request.setData(object2Json(data));
        return request;
    }

    @Override
    public CompletionResponse parse(String result) throws JsonProcessingException {
        // The close response carries nothing needed here, so an empty response is returned.
        return new CompletionResponse() {
        };
    }
}
