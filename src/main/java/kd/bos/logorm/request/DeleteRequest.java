/*
 * Carries an entity's name, its storage table and its QFilter conditions to the client's delete
 * call; LogORMElasticImpl.delete0 builds it and reads the deleted count from the reply.
 */
package kd.bos.logorm.request;

import kd.bos.orm.query.QFilter;

/**
 * Deletes the rows of an entity that match the filters.
 */
public class DeleteRequest {

    private final String entityName;
    private final String table;
    private final QFilter[] filters;

    public DeleteRequest(String entityName, String table, QFilter[] filters) {
        this.entityName = entityName;
        this.table = table;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTable() {
        return table;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
