/*
 * Wraps a DynamicObjectType and wraps each of its properties as an EntityProperty once, at
 * construction, so every lookup below scans one fixed array in the type's property order. Callers
 * use it to map property names to storage columns and SQL type codes. Name and column matching
 * ignores letter case. Properties without a column are left out of the column names, the column
 * lookup and the stored-property lookup, but stay in getProperties and getSqlTypes.
 */
package kd.bos.logorm.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logorm.exception.LogORMExceptionFactory;

/**
 * Storage view of an entity type: its table, its properties and their columns.
 */
public class EntityMetadataContext {

    private final DynamicObjectType type;
    private final EntityProperty[] properties;

    public EntityMetadataContext(DynamicObjectType type) {
        this.type = type;
        this.properties = new EntityProperty[type.getProperties().length];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new EntityProperty(type.getProperties()[i]);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public String getTableName() {
        return type.getTableName();
    }

    public EntityProperty[] getProperties() {
        // This is the array every lookup here scans, so callers must not modify it.
        return properties;
    }

    /**
     * The java.sql.Types code of each property, in the order of getProperties().
     */
    public int[] getSqlTypes() {
        int[] sqlTypes = new int[properties.length];
        for (int i = 0; i < properties.length; i++) {
            sqlTypes[i] = properties[i].getSqlType();
        }
        return sqlTypes;
    }

    /**
     * Column names of the properties that have one.
     */
    public List<String> getNoneNullColumnNames() {
        List<String> names = new ArrayList<>(properties.length);
        for (EntityProperty property : properties) {
            if (property.hasColumnName()) {
                names.add(property.getColumnName());
            }
        }
        return names;
    }

    /**
     * Returns the first property whose column matches ignoring case, or null when none does; for
     * example FUSER finds the property stored in fuser.
     */
    public EntityProperty getColumnProperty(String columnName) {
        for (EntityProperty property : properties) {
            if (property.hasColumnName() && property.getColumnName().equalsIgnoreCase(columnName)) {
                return property;
            }
        }
        return null;
    }

    /**
     * A property stored in a column; any other name fails.
     */
    public EntityProperty getStoredProperty(String name) {
        // The first match ignoring case wins, but a same-named property without a column is passed
        // over instead of ending the search; the result carries the declared spelling, which
        // query0 relies on.
        for (EntityProperty property : properties) {
            if (property.getName().equalsIgnoreCase(name) && property.hasColumnName()) {
                return property;
            }
        }
        throw LogORMExceptionFactory.create("Property %s of entity %s has no column.", name, type.getName());
    }
}
