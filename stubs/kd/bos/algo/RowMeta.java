// Stand-in for the platform's RowMeta: the fields of a DataSet row.
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field... fields) {
        this.fields = fields;
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown field: " + name);
    }
}
