package kd.bos.logorm.impl;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A property of a log entity and the column it is stored in, if any.
 */
public class EntityProperty {

    private final DynamicProperty property;

    EntityProperty(DynamicProperty property) {
        this.property = property;
    }

    public String getName() {
        return property.getName();
    }

    public boolean hasColumnName() {
        return property.getColumnName() != null && !property.getColumnName().isEmpty();
    }

    public String getColumnName() {
        return property.getColumnName();
    }

    /**
     * A java.sql.Types code.
     */
    public int getSqlType() {
        return property.getSqlType();
    }
}
