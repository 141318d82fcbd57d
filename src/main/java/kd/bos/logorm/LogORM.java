package kd.bos.logorm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.impl.LogORMFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * Operations on a LogORM database.
 * <p>
 * LogORM log database interface.<br/>
 * LogORM Records, deletes, modifies and queries data operations interface.<br/>
 * This class defines methods to create, delete, update and query data.
 * </p>
 * <p>Its query method provides two formats:
 * <ul>Standard:{@link kd.bos.logorm.LogORM#query}<br/>Return data in DynamicObjectCollection format.</ul>
 * <ul>Lazy:{@link kd.bos.logorm.LogORM#queryDataSet}<br/>Return data in DataSet format.</ul>
 * </p>
 *
 */
@SdkPublic
public interface LogORM {

    /**
     * Entry point for callers. It delegates to LogORMFactory, so callers depend only on this
     * interface and not on an implementation class.
     */
    static LogORM create() {
        return LogORMFactory.create();
    }


    /**
     * Batch insert data according to the category.
     *
     * @param dynamicObjectsList Set dynamic objects to Insert.
     * @return ids of the DynamicObject successfully inserted.
     */
    long[] insert(List<DynamicObject> dynamicObjectsList);

    /**
     * Batch update data according to the category.
     *
     * @param dynamicObjectsList DynamicObject collection.
     * @return Update result.
     */
    int update(List<DynamicObject> dynamicObjectsList);

    /**
     * Delete data by filters.
     *
     * @param entityName           Delete the lookup where the number of the object to be deleted.
     * @param filters Where Conditional QFilter collection.
     * @return Number of objects successfully deleted.
     */
    int delete(String entityName, QFilter[] filters);

    /**
     * Query according to the businessObject.
     *
     * @param entityName           LogORM element number.
     * @param selectFields Query Field.
     * @param filters      Where Conditional QFilter collection.
     * @param skip         Query start line number; 0 is the first line.
     * @param limit        Maximum rows of the query.
     * @return DynamicObjectCollection - query result set
     */
    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int skip, int limit);

    /**
     * Query results by businessobject lookup.
     *
     * @param entityName           LogORM element number.
     * @param selectFields Query Field.
     * @param filters      Where Conditional QFilter collection.
     * @param skip         Query start line number; 0 is the first line.
     * @param limit        Maximum rows of the query.
     * @return DataSet Query result set.
     */
    DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int skip, int limit);

    /**
     * Count query.
     *
     * @param entityName Query the LogORM entity number of the object.
     * @param filters Where Conditional QFilter collection.
     * @return Query number.
     */
    int count(String entityName, QFilter[] filters);

}
