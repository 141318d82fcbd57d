// Stand-in for the platform's entity metadata: an entity type, its table and properties, and the registry the caller fills.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicObjectType {

    private static final Map<String, DynamicObjectType> REGISTRY = new ConcurrentHashMap<>();

    private final String name;
    private final String tableName;
    private final String primaryKey;
    private final DynamicProperty[] properties;

    public DynamicObjectType(String name, String tableName, String primaryKey, DynamicProperty... properties) {
        this.name = name;
        this.tableName = tableName;
        this.primaryKey = primaryKey;
        this.properties = properties;
    }

    public static void register(DynamicObjectType type) {
        REGISTRY.put(type.getName(), type);
    }

    /** Null when no type of that name was registered. */
    public static DynamicObjectType get(String name) {
        return REGISTRY.get(name);
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty(primaryKey);
    }

    public DynamicProperty[] getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        for (DynamicProperty property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
