/*
 * Pairs one page's row container with its row meta. emptyResult gives a page with no rows whose
 * meta still describes the selected fields, so callers can build an empty result that has the
 * right columns.
 */
package kd.bos.logorm.client.es;

import java.util.Collections;

import kd.bos.algo.RowMeta;
import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.codec.Codec;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;

/**
 * One page of SQL rows; the meta is null on continuation pages.
 */
public class ESQueryCompletionResponse implements CompletionResponse {

    private final ESRowContainer rowResult;
    private final RowMeta rowMeta;

    public ESQueryCompletionResponse(ESRowContainer rowResult, RowMeta rowMeta) {
        this.rowResult = rowResult;
        this.rowMeta = rowMeta;
    }

    public ESRowContainer getRowResult() {
        return rowResult;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * No rows, with the meta of the request's select fields.
     */
    public static ESQueryCompletionResponse emptyResult(String entityName, RequestContext context, QueryRequest request,
            String tenantId, String accountId) {
        // There is no data source, no codecs and no cursor: the iterator is empty, so there is
        // nothing to decode and no cursor to follow.
        ESRowContainer rows = new ESRowContainer(context, null, new Codec<?>[0], tenantId, accountId, null,
                Collections.emptyIterator());
        return new ESQueryCompletionResponse(rows, request.getRowMeta());
    }
}
