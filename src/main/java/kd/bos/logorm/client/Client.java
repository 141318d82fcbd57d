/*
 * Storage operations that LogORM uses: query, bulk save and delete by filter, each taking the
 * request context along with its request.
 */
package kd.bos.logorm.client;

import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.request.DeleteRequest;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;

/**
 * Storage calls of LogORM.
 */
public interface Client {

    QueryCompletionResponse query(RequestContext context, QueryRequest request);

    BulkResponse bulk(RequestContext context, BatchSaveRequest request);

    DeleteByQueryResponse delete(RequestContext context, DeleteRequest request);
}
