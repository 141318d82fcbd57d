/*
 * build() turns a QueryRequest into one SQL statement and stores one codec per output column in
 * codecs. parse() must run after build() on the same instance, because it hands those codecs to
 * ESRowContainer to decode rows. where(), condition(), compare() and param() turn QFilters into
 * WHERE text with ? placeholders and a matching params list; DeleteAction uses them too. Paging
 * asks for skip+limit rows, and parse() drops the first skip of them.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.logorm.client.QueryCompletionResponse;
import kd.bos.logorm.codec.Codec;
import kd.bos.logorm.codec.CodecFactory;
import kd.bos.logorm.codec.DataType;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.logorm.impl.EntityProperty;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.orm.query.QFilter;

/**
 * Runs an Elasticsearch SQL query over every slice of the table. Filter values go as parameters;
 * the result pages on through the cursor, and closing the DataSet closes the cursor.
 */
public class QueryAction extends ESAction<QueryCompletionResponse> {
    private final QueryRequest request;
    /**
     * Set by build() and read by parse(); it is null until build() has run.
     */
    private Codec<?>[] codecs;

    public QueryAction(RequestContext context, ESDataSource ds, QueryRequest request, String tenantId, String accountId) {
        super(context, ds, tenantId, accountId);
        this.request = request;
    }

    @Override
    protected HttpRequest build() {
        EntityMetadataContext metadata = context.getDataEntityMetaProvider().getEntityMetadata(request.getEntityName());
        StringBuilder sql = new StringBuilder("SELECT ");
        if (request.isCount()) {
            sql.append("COUNT(*)");
            // COUNT(*) yields one column, which is decoded as a long.
            codecs = new Codec<?>[] {DataType.LONG.getCodec()};
        } else {
            String[] fields = request.getSelectFields();
            codecs = new Codec<?>[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // Property names become double-quoted columns; for example, fields {"id","user"}
                // on the example entity give SELECT "fid","fuser".
                EntityProperty property = metadata.getStoredProperty(fields[i]);
                sql.append(i == 0 ? "\"" : ",\"").append(property.getColumnName()).append('"');
                // The codec follows the column's SQL type; an unsupported type throws in
                // DataType.getByJdbcType.
                codecs[i] = CodecFactory.getBySQLType(property.getSqlType());
            }
        }
        sql.append(" FROM \"").append(getIndexAllName(request.getTable(), null)).append('"');
        List<Object> params = new ArrayList<>();
        sql.append(where(metadata, request.getFilters(), params, Calendar.getInstance(context.getTimeZone())));
        // The skipped rows are read too, and dropped in parse.
        if (request.getLimit() > 0) {
            // For example, skip 20 and limit 10 give LIMIT 30; a limit of 0 or less adds no LIMIT
            // at all.
            sql.append(" LIMIT ").append(request.getSkip() + request.getLimit());
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("query", sql.toString());
        data.put("params", params);
        // Rows per page from config; any further rows come through the cursor.
        data.put("fetch_size", LogORMConfig.getSqlFetchSize());
        // Dates in the SQL and in the results are read in the context's zone, the same zone the
        // date parameters are encoded with.
        data.put("time_zone", context.getTimeZone().toZoneId().getId());
        HttpRequest httpRequest = createRequest(sqlPath(getESVersion()) + "?format=json", HttpRequest.ContentType.JSON,
                HttpRequest.RequestType.POST);
        httpRequest.setData(object2Json(data));
        return httpRequest;
    }

    @Override
    protected QueryCompletionResponse parse(String result) throws JsonProcessingException {
        JsonNode root = OBJECT_MAPPER.readTree(result);
        // The reply has no cursor when all rows fit in this page; null is then passed on.
        JsonNode cursor = root.get("cursor");
        ESRowContainer rows = new ESRowContainer(context, ds, codecs, tenantId, accountId,
                cursor == null ? null : cursor.asText(), root.get("rows").iterator());
        // Stops early when fewer rows exist than skip, which leaves an empty result.
        for (int i = 0; i < request.getSkip() && rows.hasNext(); i++) {
            rows.next();
        }
        // Columns are named and typed by the request's row meta, in select order.
        DataSet dataSet = rows.toDataSet("LogORM", request.getRowMeta());
        return new QueryCompletionResponse(dataSet);
    }

    /**
     * ES 6 and older serve SQL under the _xpack prefix.
     */
    static String sqlPath(int esVersion) {
        // For example, version 6 gives "/_xpack/sql" and version 7 gives "/_sql".
        return esVersion <= 6 ? "/_xpack/sql" : "/_sql";
    }

    /**
     * " WHERE " and the filters joined by AND, or "" when there are none. Properties become their
     * columns; each value is added to params, encoded by its column's codec.
     */
    static String where(EntityMetadataContext metadata, QFilter[] filters, List<Object> params, Calendar calendar) {
        // The empty value makes no filters give "" and not " WHERE "; two filters give " WHERE (a)
        // AND (b)".
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        if (filters != null) {
            for (QFilter filter : filters) {
                // Null entries in the array are skipped, so an array of only nulls also gives "".
                if (filter != null) {
                    where.add(condition(metadata, filter, params, calendar));
                }
            }
        }
        return where.toString();
    }

    /**
     * Nested filters are applied in order: ((f AND n1) OR n2).
     */
    private static String condition(EntityMetadataContext metadata, QFilter filter, List<Object> params,
            Calendar calendar) {
        // Params follow placeholder order because each value is added when its ? is written, left
        // to right. For example, level > 1 with a nested OR user = x gives (("flevel" > ?) OR
        // ("fuser" = ?)) with params [1, x].
        String sql = '(' + compare(metadata, filter, params, calendar) + ')';
        // The nest's operator text is placed between the two sides as it is.
        for (QFilter.Nest nest : filter.getNests()) {
            sql = '(' + sql + ' ' + nest.getOp() + ' ' + condition(metadata, nest.getFilter(), params, calendar) + ')';
        }
        return sql;
    }

    private static String compare(EntityMetadataContext metadata, QFilter filter, List<Object> params,
            Calendar calendar) {
        EntityProperty property = metadata.getStoredProperty(filter.getProperty());
        DataType type = DataType.getByJdbcType(property.getSqlType());
        // The operator is normalized first, so " in " matches "IN".
        String cp = filter.getCP().trim().toUpperCase(Locale.ENGLISH);
        String column = '"' + property.getColumnName() + "\" " + cp;
        switch (cp) {
            // These take no value, so no param is added.
            case "IS NULL":
            case "IS NOT NULL":
                return column;
            case "IN":
            case "NOT IN":
                // For example, IN [1,2,3] gives "flevel" IN (?, ?, ?) and adds three params.
                StringJoiner in = new StringJoiner(", ", column + " (", ")");
                for (Object value : values(filter.getValue())) {
                    in.add("?");
                    params.add(param(type, value, calendar));
                }
                return in.toString();
            // Each value is encoded by the column's codec, so a LIKE on a number column is encoded
            // as a number.
            case "=": case "!=": case "<>": case ">": case ">=": case "<": case "<=": case "LIKE": case "NOT LIKE":
                params.add(param(type, filter.getValue(), calendar));
                return column + " ?";
            default:
                // Any other operator, such as BETWEEN, throws.
                throw LogORMExceptionFactory.create("Unsupported compare type:%s", filter.getCP());
        }
    }

    private static Map<String, Object> param(DataType type, Object value, Calendar calendar) {
        Map<String, Object> param = new HashMap<>(4);
        // The type is the column's SQL parameter tag, such as "integer" or "datetime"; the value
        // is encoded with the context calendar, so a Date becomes ISO text with the zone's offset.
        param.put("type", type.getParamType());
        param.put("value", type.getCodec().encode(value, calendar));
        return param;
    }

    /**
     * The values of an IN filter: a collection, an array or one value.
     */
    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        // A single value or null becomes a one-element list, so IN null yields one ? bound to
        // null.
        if (value == null || !value.getClass().isArray()) {
            return Collections.singletonList(value);
        }
        // Reflection covers arrays of primitives as well as arrays of objects, such as an int[] of
        // ids.
        List<Object> values = new ArrayList<>(Array.getLength(value));
        for (int i = 0; i < Array.getLength(value); i++) {
            values.add(Array.get(value, i));
        }
        return values;
    }
}
