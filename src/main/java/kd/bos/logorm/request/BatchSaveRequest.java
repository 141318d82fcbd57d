/*
 * Holder passed from LogORMElasticImpl.batchSave to the client's bulk call, describing the write
 * of one entity. columns and fieldSqlTypes run in parallel; rows, dirty and optDate each hold one
 * entry per record in the same order, and each row array and dirty bit set is indexed like
 * columns.
 */
package kd.bos.logorm.request;

import java.util.BitSet;
import java.util.Date;
import java.util.List;

/**
 * Rows of one entity to write. Each row holds a value per column; its dirty bits say which
 * columns are sent, and its op date picks the index slice.
 */
public class BatchSaveRequest {

    /**
     * insert0, update0 and save0 of LogORMElasticImpl send INSERT, UPDATE and SAVE respectively.
     */
    public enum Operator {
        INSERT, UPDATE, SAVE
    }

    private final String entityName;
    private final String table;
    private final String[] columns;
    private final int[] fieldSqlTypes;
    /**
     * Position of the primary key in columns and in each row, or -1 when the primary key has no
     * column.
     */
    private final int primaryValueIndex;
    private final Operator operator;
    private final List<Object[]> rows;
    private final List<BitSet> dirty;
    private final List<Date> optDate;

    public BatchSaveRequest(String entityName, String table, String[] columns, int[] fieldSqlTypes,
            int primaryValueIndex, Operator operator, List<Object[]> rows, List<BitSet> dirty, List<Date> optDate) {
        // The arrays and lists are kept as given, without copies, so the caller must not change
        // them after building the request.
        this.entityName = entityName;
        this.table = table;
        this.columns = columns;
        this.fieldSqlTypes = fieldSqlTypes;
        this.primaryValueIndex = primaryValueIndex;
        this.operator = operator;
        this.rows = rows;
        this.dirty = dirty;
        this.optDate = optDate;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTable() {
        return table;
    }

    public String[] getColumns() {
        return columns;
    }

    public int[] getFieldSqlTypes() {
        return fieldSqlTypes;
    }

    public int getPrimaryValueIndex() {
        return primaryValueIndex;
    }

    public Operator getOperator() {
        return operator;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public List<BitSet> getDirty() {
        return dirty;
    }

    public List<Date> getOptDate() {
        return optDate;
    }
}
