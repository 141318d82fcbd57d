/*
 * Implements the LogORM operations against Elasticsearch by turning each call into a request
 * object and passing it, with one RequestContext, to one Client taken from ClientProvider. Writes
 * group the records by entity and send one BatchSaveRequest per group, then put the returned ids
 * back at the input positions. Deletes and queries look up the entity's table and send a
 * DeleteRequest or QueryRequest. Query replies come back as a DataSet, which query0 copies into
 * DynamicObjects and count0 reads as one number. Entity metadata is fetched again for every
 * operation.
 */
package kd.bos.logorm.impl;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.client.Client;
import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.request.DeleteRequest;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.PresetPropertyUtils;
import kd.bos.orm.query.QFilter;

/**
 * LogORM on Elasticsearch: every operation goes through the client of ClientProvider.
 */
public class LogORMElasticImpl extends LogORMStandardImpl {

    /**
     * Created with the instance; every operation of this object goes through this one client.
     */
    private final Client client = new ClientProvider().get();

    /**
     * The context captures the default time zone and the slice strategy property when this object
     * is built, so later changes to either do not reach an existing instance.
     */
    private final RequestContext context = new RequestContext();

    @Override
    protected long[] insert0(List<DynamicObject> objects) {
        return batchSave(objects, BatchSaveRequest.Operator.INSERT);
    }

    /**
     * A row that was not updated has id 0.
     */
    @Override
    protected int update0(List<DynamicObject> objects) {
        int count = 0;
        // For example returned ids {5, 0, 7} give a count of 2.
        for (long id : batchSave(objects, BatchSaveRequest.Operator.UPDATE)) {
            count += id == 0 ? 0 : 1;
        }
        return count;
    }

    @Override
    protected long[] save0(List<DynamicObject> objects) {
        return batchSave(objects, BatchSaveRequest.Operator.SAVE);
    }

    @Override
    protected int delete0(String entityName, QFilter[] where) {
        String table = metadata(entityName).getTableName();
        return client.delete(context, new DeleteRequest(entityName, table, where)).getDeleted();
    }

    @Override
    protected DynamicObjectCollection query0(String entityName, String selectFields, QFilter[] filters, int limit,
            int offset) {
        EntityMetadataContext metadata = metadata(entityName);
        // For example ID , User is split and trimmed to ID and User.
        String[] fields = fields(selectFields);
        for (int i = 0; i < fields.length; i++) {
            // Each name becomes the declared spelling of its stored property, so ID turns into id;
            // a name that is unknown or has no column throws before any request is sent.
            fields[i] = metadata.getStoredProperty(fields[i]).getName();
        }
        DynamicObjectCollection result = new DynamicObjectCollection(metadata.getDynamicObjectType());
        // try-with-resources closes the DataSet even if copying a value fails; values are read by
        // position, which lines up with fields because the request selects them in this order.
        try (DataSet dataSet = query(entityName, fields, filters, offset, limit, false)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                DynamicObject object = new DynamicObject(metadata.getDynamicObjectType());
                for (int i = 0; i < fields.length; i++) {
                    object.set(fields[i], row.get(i));
                }
                result.add(object);
            }
        }
        return result;
    }

    @Override
    protected DataSet queryDataSet0(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        // Unlike query0, the names go out as trimmed, with no stored-property check, and the open
        // DataSet passes to the caller, who must close it.
        return query(entityName, fields(selectFields), filters, offset, limit, false);
    }

    @Override
    protected int count0(String entityName, QFilter[] filters) {
        // A count query selects no fields and yields one row whose first value is the count; an
        // empty result reads as 0, and intValue truncates a count above Integer.MAX_VALUE.
        try (DataSet dataSet = query(entityName, null, filters, 0, 0, true)) {
            return dataSet.hasNext() ? ((Number) dataSet.next().get(0)).intValue() : 0;
        }
    }

    /**
     * Takes skip before limit, while query0 and queryDataSet0 receive limit before offset, so
     * their calls swap the order here.
     */
    private DataSet query(String entityName, String[] fields, QFilter[] filters, int skip, int limit, boolean count) {
        String table = metadata(entityName).getTableName();
        QueryRequest request = new QueryRequest(entityName, table, fields, filters, skip, limit, count);
        return client.query(context, request).getDataSet();
    }

    /**
     * One request per entity, with the columns of its stored properties; the ids go back to the
     * input positions.
     */
    private long[] batchSave(List<DynamicObject> objects, BatchSaveRequest.Operator operator) {
        long[] ids = new long[objects.size()];
        // LinkedHashMap keeps entities in first-seen order, so requests are sent in that order;
        // each list holds input positions, for example types A, B, A give A=[0,2] and B=[1].
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < objects.size(); i++) {
            groups.computeIfAbsent(objects.get(i).getDynamicObjectType().getName(), k -> new ArrayList<>()).add(i);
        }
        for (Map.Entry<String, List<Integer>> group : groups.entrySet()) {
            EntityMetadataContext metadata = metadata(group.getKey());
            String pk = metadata.getDynamicObjectType().getPrimaryKey().getName();
            List<EntityProperty> columns = new ArrayList<>();
            for (EntityProperty property : metadata.getProperties()) {
                if (property.hasColumnName()) {
                    columns.add(property);
                }
            }
            String[] names = new String[columns.size()];
            int[] sqlTypes = new int[columns.size()];
            int pkIndex = -1;
            for (int j = 0; j < names.length; j++) {
                names[j] = columns.get(j).getColumnName();
                sqlTypes[j] = columns.get(j).getSqlType();
                // Ends as the position of the primary key among the stored columns, or stays -1
                // when the primary key property has no column.
                pkIndex = columns.get(j).getName().equals(pk) ? j : pkIndex;
            }
            List<Object[]> rows = new ArrayList<>();
            List<BitSet> dirty = new ArrayList<>();
            List<Date> optDates = new ArrayList<>();
            for (int i : group.getValue()) {
                DynamicObject object = objects.get(i);
                Object[] row = new Object[names.length];
                BitSet bits = new BitSet(names.length);
                // Every stored column is copied, and bit j is set exactly when the object reports
                // that property as dirty.
                for (int j = 0; j < names.length; j++) {
                    row[j] = object.get(columns.get(j).getName());
                    bits.set(j, object.isDirty(columns.get(j).getName()));
                }
                rows.add(row);
                dirty.add(bits);
                Object opDate = object.get(PresetPropertyUtils.OP_DATE);
                // A value that is not a Date, null included, is replaced by the current time in
                // the request only; the record itself keeps its value.
                optDates.add(opDate instanceof Date ? (Date) opDate : new Date());
            }
            BatchSaveRequest request = new BatchSaveRequest(group.getKey(), metadata.getTableName(), names, sqlTypes,
                    pkIndex, operator, rows, dirty, optDates);
            long[] saved = client.bulk(context, request).getIds();
            // The j-th returned id belongs to the j-th record of the group; for example A=[0,2]
            // with ids {11,12} sets ids[0]=11 and ids[2]=12, and any position without a returned
            // id stays 0.
            for (int j = 0; j < saved.length; j++) {
                ids[group.getValue().get(j)] = saved[j];
            }
        }
        return ids;
    }

    private EntityMetadataContext metadata(String entityName) {
        return context.getDataEntityMetaProvider().getEntityMetadata(entityName);
    }

    private static String[] fields(String selectFields) {
        // String.split drops trailing empty pieces, so id,user, yields two names, while an empty
        // piece in the middle, as in id,,user, stays as an empty name.
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }
}
