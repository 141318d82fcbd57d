/*
 * Collects, for one index, the type and name of each mapping field, in the order add() is called.
 * getFields returns the live list, so add calls made later also show in a list that was taken
 * earlier.
 */
package kd.bos.logorm.client.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logorm.client.CompletionResponse;

/**
 * Top-level fields of an index mapping.
 */
public class GetIndexFieldResponse implements CompletionResponse {

    private final String index;
    private final List<Field> fields = new ArrayList<>();

    public GetIndexFieldResponse(String index) {
        this.index = index;
    }

    public void add(String type, String name) {
        fields.add(new Field(type, name));
    }

    public String getIndex() {
        return index;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * An immutable type and name pair, created only through add().
     */
    public static class Field {
        private final String type;
        private final String name;

        Field(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }
}
