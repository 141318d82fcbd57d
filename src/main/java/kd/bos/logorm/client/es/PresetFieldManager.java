package kd.bos.logorm.client.es;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logorm.codec.DataType;

/**
 * The Elasticsearch field definition of each column type.
 */
public class PresetFieldManager {

    private PresetFieldManager() {
    }

    /**
     * ignoreMalformed: for fields added to a live index, a number or date value that does not fit is
     * left unindexed instead of failing the whole document.
     */
    public static MappingPropertiesObject genMappingPropertiesObject(String[] names, DataType[] types,
            boolean ignoreMalformed) {
        MappingPropertiesObject object = new MappingPropertiesObject();
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> field = new LinkedHashMap<>(4);
            field.put("type", types[i].getEsType());
            if (types[i] == DataType.DATE) {
                field.put("format", "strict_date_optional_time||epoch_millis");
            }
            if (ignoreMalformed && types[i] != DataType.STRING && types[i] != DataType.BOOLEAN) {
                field.put("ignore_malformed", true);
            }
            object.getProperties().put(names[i], field);
        }
        return object;
    }
}
