/*
 * Flushes one period's index of an entity. build() looks up the entity's table and forms the flush
 * endpoint. parse() ignores the response body and returns an empty result, so the caller learns
 * only whether the call succeeded.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;

import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

/**
 * Flushes the entity's index of the date's period via POST /{index}/_flush.
 */
public class FlushIndexAction extends ESAction<CompletionResponse> {
    private final String entityName;
    private final Date date;
    private final boolean waitIfOngoing;

    public FlushIndexAction(RequestContext context, ESDataSource ds, String tenantId, String accountId,
            String entityName, Date date, boolean waitIfOngoing) {
        super(context, ds, tenantId, accountId);
        this.entityName = entityName;
        this.date = date;
        this.waitIfOngoing = waitIfOngoing;
    }

    @Override
    protected HttpRequest build() {
        String table = context.getDataEntityMetaProvider().getEntityMetadata(entityName).getTableName();
        // A boolean formats as "true" or "false". With true, Elasticsearch waits for a running
        // flush on the index instead of returning at once.
        String endpoint = String.format("/%s/_flush?wait_if_ongoing=%s", getIndexAllName(table, date), waitIfOngoing);
        return createRequest(endpoint, HttpRequest.ContentType.JSON, HttpRequest.RequestType.POST);
    }

    @Override
    protected CompletionResponse parse(String result) throws JsonProcessingException {
        // An empty anonymous response, since nothing from the body is used.
        return new CompletionResponse() {
        };
    }
}
