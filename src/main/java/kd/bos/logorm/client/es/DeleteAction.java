/*
 * One delete makes two HTTP calls. Inside build(), a nested TranslateAction posts the SQL and its
 * parameters to the translate endpoint and gets the query DSL back. build() then wraps that DSL in
 * a _delete_by_query body aimed at the same index name. The WHERE text and its parameter list come
 * from QueryAction.where, so filters are encoded exactly as they are for queries. Because the
 * translation runs inside build(), it is sent every time build() runs, before the delete itself.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.client.DeleteByQueryResponse;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.logorm.request.DeleteRequest;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

/**
 * Deletes the matching rows of every slice of the table: the SQL WHERE of the filters is turned into
 * query DSL by the SQL translate API, then sent to _delete_by_query.
 */
public class DeleteAction extends ESAction<DeleteByQueryResponse> {
    private final DeleteRequest request;

    public DeleteAction(RequestContext context, ESDataSource ds, DeleteRequest request, String tenantId, String accountId) {
        super(context, ds, tenantId, accountId);
        this.request = request;
    }

    @Override
    protected HttpRequest build() {
        // Metadata resolves each filter's property name to its column and SQL type for where().
        EntityMetadataContext metadata = context.getDataEntityMetaProvider().getEntityMetadata(request.getEntityName());
        // The null date asks for the name covering all periods rather than one slice.
        String index = getIndexAllName(request.getTable(), null);
        List<Object> params = new ArrayList<>();
        // The index name is double-quoted as an identifier because names such as "schema-table-*"
        // contain '-' and '*'.
        String sql = "SELECT * FROM \"" + index + '"'
                + QueryAction.where(metadata, request.getFilters(), params, Calendar.getInstance(context.getTimeZone()));
        // The params that where() fills go with the SQL, so the ? placeholders are bound on the
        // server; the "query" node of the reply is the DSL.
        JsonNode query = new TranslateAction(context, ds, tenantId, accountId, sql, params).execute().query;
        // Without filters the translation has no query, and every row is deleted.
        Object dsl = query == null ? Collections.singletonMap("match_all", Collections.emptyMap()) : query;
        // The same index name as in the SQL, so the delete covers what the translation was built
        // against.
        HttpRequest httpRequest = createRequest('/' + index + "/_delete_by_query", HttpRequest.ContentType.JSON,
                HttpRequest.RequestType.POST);
        httpRequest.setData(object2Json(Collections.singletonMap("query", dsl)));
        return httpRequest;
    }

    @Override
    protected DeleteByQueryResponse parse(String result) throws JsonProcessingException {
        // Reads the "deleted" count from the response body.
        return new DeleteByQueryResponse(OBJECT_MAPPER.readTree(result).get("deleted").asInt());
    }

    /**
     * Posts the same body shape as QueryAction (query, params, time_zone), so the DSL matches what
     * a query with these filters would search.
     */
    private static class TranslateAction extends ESAction<Translated> {
        private final String sql;
        private final List<Object> params;

        TranslateAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String sql,
                List<Object> params) {
            super(context, ds, tenantId, accountId);
            this.sql = sql;
            this.params = params;
        }

        @Override
        protected HttpRequest build() {
            Map<String, Object> data = new HashMap<>(4);
            data.put("query", sql);
            data.put("params", params);
            // The context's zone id, so that date parameters, which are encoded with that zone's
            // offset, are read in the same zone.
            data.put("time_zone", context.getTimeZone().toZoneId().getId());
            // This is /_xpack/sql/translate on ES 6 or older and /_sql/translate otherwise.
            HttpRequest httpRequest = createRequest(QueryAction.sqlPath(getESVersion()) + "/translate",
                    HttpRequest.ContentType.JSON, HttpRequest.RequestType.POST);
            httpRequest.setData(object2Json(data));
            return httpRequest;
        }

        @Override
        protected Translated parse(String result) throws JsonProcessingException {
            return new Translated(OBJECT_MAPPER.readTree(result).get("query"));
        }
    }

    /**
     * Holds only the DSL node; the outer class reads the field directly.
     */
    private static class Translated implements CompletionResponse {
        private final JsonNode query;

        Translated(JsonNode query) {
            this.query = query;
        }
    }
}
