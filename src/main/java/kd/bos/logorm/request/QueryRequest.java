package kd.bos.logorm.request;

import java.util.Arrays;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

/**
 * Reads the selected properties, or the count when count is set, of the rows that match the
 * filters; skip rows are dropped and at most limit rows are read when limit &gt; 0.
 */
public class QueryRequest {

    private final String entityName;
    private final String table;
    private final String[] selectFields;
    private final QFilter[] filters;
    private final int skip;
    private final int limit;
    private final boolean count;

    public QueryRequest(String entityName, String table, String[] selectFields, QFilter[] filters, int skip,
            int limit, boolean count) {
        this.entityName = entityName;
        this.table = table;
        this.selectFields = selectFields;
        this.filters = filters;
        this.skip = skip;
        this.limit = limit;
        this.count = count;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTable() {
        return table;
    }

    public String[] getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isCount() {
        return count;
    }

    /**
     * One field per selected property, or a single field "count".
     */
    public RowMeta getRowMeta() {
        String[] names = count ? new String[] {"count"} : selectFields;
        return new RowMeta(Arrays.stream(names).map(Field::new).toArray(Field[]::new));
    }
}
