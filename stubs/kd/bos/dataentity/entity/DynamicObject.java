// Stand-in for the platform's DynamicObject: a record of one entity type that remembers which properties were set.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        if (type.getProperty(property) == null) {
            throw new IllegalArgumentException("Unknown property " + property + " of " + type.getName());
        }
        values.put(property, value);
    }

    /** True once the property was set. */
    public boolean isDirty(String property) {
        return values.containsKey(property);
    }
}
