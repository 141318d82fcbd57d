package kd.bos.logorm.client.es;

import kd.bos.logorm.codec.DataType;

/**
 * Body of a create-index call: {"mappings": {"properties": {field: definition}}}.
 */
public class MappingTypesObject {

    private final MappingPropertiesObject mappings;

    public MappingTypesObject(String[] names, DataType[] types) {
        this.mappings = PresetFieldManager.genMappingPropertiesObject(names, types, false);
    }

    public MappingPropertiesObject getMappings() {
        return mappings;
    }
}
