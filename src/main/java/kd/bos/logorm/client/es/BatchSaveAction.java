/*
 * Turns a BatchSaveRequest into a single Elasticsearch _bulk request, with one action line and one
 * source line per row, and parses the bulk response into a success flag and an id for each row.
 * Index-not-found errors reported on items are handled by creating those indices with
 * CreateMappingAction and then throwing BatchSaveIndexNotFoundException, which ElasticSearchClient
 * catches to resend the batch. When every item fails, a LogORMException listing the error types is
 * thrown. Partial failures are logged and returned.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logorm.client.BulkResponse;
import kd.bos.logorm.codec.CodecFactory;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.exception.es.BatchSaveIndexNotFoundException;
import kd.bos.logorm.impl.LogORMContextAutoCloseable;
import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

/**
 * execute batch save
 */
public class BatchSaveAction extends ESAction<BulkResponse> {
    private final BatchSaveRequest request;
    /**
     * Read once in the constructor from the current LogORMContextAutoCloseable; when there is no
     * context it stays null and no refresh parameter is added.
     */
    private final RefreshPolicy refreshPolicy;

    public BatchSaveAction(RequestContext context, ESDataSource ds, BatchSaveRequest request, String tenantId, String accountId) {
        super(context, ds, tenantId, accountId);
        this.request = request;

        LogORMContextAutoCloseable closeable = LogORMContextAutoCloseable.get();
        if (closeable != null && closeable.getContext() != null) {
            this.refreshPolicy = closeable.getContext().getRefreshPolicy();
        } else {
            this.refreshPolicy = null;
        }
    }

    @Override
    protected HttpRequest build() {
        String endpoint = "_bulk";
        if(null != refreshPolicy) {
            endpoint += "?refresh=" + refreshPolicy.getValue();
        }
        HttpRequest httpRequest = createRequest(endpoint, HttpRequest.ContentType.JSON, HttpRequest.RequestType.POST);
        StringBuilder data = new StringBuilder();
        // Codecs get a Calendar in the request's time zone, so date values are encoded in that
        // zone and not in the JVM default.
        Calendar calendar = Calendar.getInstance(context.getTimeZone());
        // Rows, dirty bit sets and operation dates are read by the same index i, so the three
        // lists must line up row for row.
        for(int i = 0; i < request.getRows().size(); i++) {
            Object[] row = request.getRows().get(i);
            BitSet dirty = request.getDirty().get(i);
            Map<String, Object> head = new HashMap<>(8);
            Map<String, Object> meta = new HashMap<>(8);
            String action;
            // INSERT maps to create, which fails on an existing id; UPDATE maps to update, which
            // is partial; SAVE maps to index, which creates or replaces. The operator is the same
            // for every row and is only checked here.
            if(request.getOperator() == BatchSaveRequest.Operator.INSERT) {
                action = "create";
            }else if(request.getOperator() == BatchSaveRequest.Operator.UPDATE) {
                action = "update";
            }else if(request.getOperator() == BatchSaveRequest.Operator.SAVE) {
                action = "index";
            }else {
                throw LogORMExceptionFactory.create("NotSupportedBatchOperator:%s", request.getOperator());
            }
            head.put(action, meta);

            Map<String, Object> body = new HashMap<>(row.length);
            // The document id is the row's primary value, so rows with the same primary value
            // address the same document.
            meta.put("_id", row[request.getPrimaryValueIndex()]);

            // 使用索引分片
            meta.put("_index", getIndexSliceName(request.getTable(), request.getOptDate().get(i)));

            // ES 6 and lower still need a type in bulk metadata; later versions reject it.
            if(getESVersion() <= 6) {
                meta.put("_type", "_doc");
            }
            String[] fields = request.getColumns();
            int[] sqlTypes = request.getFieldSqlTypes();
            for(int j = 0; j < fields.length; j++) {
                // Only dirty columns are written; with columns [id, name, age] and dirty bits {0,
                // 2}, the body is {id, age}, and name is left out of the document.
                if(dirty.get(j)) {
                    body.put(fields[j], CodecFactory.getBySQLType(sqlTypes[j]).encode(row[j], calendar));
                }
            }
            // The bulk format needs each JSON object on its own line, ended by a newline,
            // including the last one.
            data.append(object2Json(head, false)).append('\n');

            // The update action reads the fields from a "doc" wrapper, whereas create and index
            // take the fields directly.
            if(request.getOperator() == BatchSaveRequest.Operator.UPDATE) {
                Map<String, Object> updateBody = new HashMap<>(8);
                updateBody.put("doc", body);
                body = updateBody;
            }
            data.append(object2Json(body,false)).append('\n');
        }
        httpRequest.setData(data.toString());
        return httpRequest;
    }

    @Override
    protected BulkResponse parse(String result) throws JsonProcessingException {
        JsonNode root = OBJECT_MAPPER.readTree(result);
        root.get("took").asInt();
        StringBuilder errorString = new StringBuilder("Batch insert/update has error,the error detail message is :\n");
        // If "items" is missing or is not an array, these empty arrays are what gets returned.
        int[] intResult = new int[0];
        long[] ids = new long[0];
        JsonNode items = root.get("items");
        boolean allFail = true, hasFail = false;
        Set<String> indexNotFoundNameSet = new HashSet<>();
        Set<String> errorTypeSet = new HashSet<>();
        if(items instanceof ArrayNode) {
            ArrayNode arrayNode = (ArrayNode) items;
            intResult = new int[arrayNode.size()];
            ids = new long[arrayNode.size()];
            for(int i = 0; i < arrayNode.size(); i++) {
                // Each item is an object whose single key is the action name, so the first value
                // is taken whatever the action was.
                JsonNode node = arrayNode.get(i).iterator().next();
                int status = node.get("status").asInt();
                long id = node.get("_id").asLong();
                // 201 means created and 200 means updated or replaced; both count as success for
                // the row.
                if(status == 200 || status == 201) {
                    intResult[i] = 1;
                    ids[i] = id;
                    allFail = false;
                }else {
                    hasFail = true;
                    intResult[i] = 0;
                    ids[i] = 0;
                    JsonNode error = node.get("error");
                    if(null != error) {
                        String errorMsg = error.get("reason").asText("");
                        JsonNode causeBy = error.get("caused_by");
                        if(null != causeBy) {
                            errorMsg += ";"+ causeBy.get("reason").asText("");
                        }
                        errorString.append("id:").append(id).append(" => ").append(errorMsg).append('\n');
                        String errorType = error.get("type").asText();
                        // Missing indices are collected by name, so each one is created only once
                        // even when many rows failed on it.
                        if ("index_not_found_exception".equals(errorType)) {
                            indexNotFoundNameSet.add(error.get("index").asText());
                        }
                        errorTypeSet.add(errorType);
                    }
                }
            }
            if(hasFail) {
                log.error(errorString.toString());
            }
            // Once the indices are created, the exception is thrown even if some rows succeeded,
            // and the caller resends the whole batch; if any index creation fails, that failure is
            // thrown at once instead.
            if(!indexNotFoundNameSet.isEmpty()){
                //index not found exception should create index
                for (String indexName : indexNotFoundNameSet) {
                    CreateMappingAction createMappingAction = new CreateMappingAction(context, ds, tenantId, accountId, request.getEntityName(), indexName);
                    try {
                        createMappingAction.execute();
                    }catch (Exception exception) {
                        log.error("Batch insert/update cause index_not_found_exception, try to create index error: " + exception.getMessage(), exception);
                        throw LogORMExceptionFactory.createWithContext("Batch insert/update fail, try to create index:" + indexName + " cause an exception: " + exception.getMessage());
                    }
                }
                log.warn("Batch insert/update cause index_not_found_exception, index names: " + String.join(",", indexNotFoundNameSet));
                throw new BatchSaveIndexNotFoundException( "Batch insert/update has cause an index_not_found_exception");
            }
            // allFail starts as true, so an empty items array also ends up here.
            if(allFail) {
                log.error("Batch insert/update has error,the error detail message is :\n" + result);
                throw LogORMExceptionFactory.createWithContext("Batch insert/update all fail, the error types: " + String.join(",", errorTypeSet));
            }
        }
        // Failed rows keep 0 in both arrays at their position, so callers can match results to
        // rows by index.
        return new BulkResponse(Collections.emptyList(), intResult, ids);
    }
}
