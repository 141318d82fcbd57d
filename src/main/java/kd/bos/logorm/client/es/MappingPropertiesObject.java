package kd.bos.logorm.client.es;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Body of a put-mapping call: {"properties": {field: definition}}.
 */
public class MappingPropertiesObject {

    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }
}
