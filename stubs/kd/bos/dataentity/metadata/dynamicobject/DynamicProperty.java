// Stand-in for the platform's entity property: name, column name (null when not stored) and java.sql.Types code.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;
    private final String columnName;
    private final int sqlType;

    public DynamicProperty(String name, String columnName, int sqlType) {
        this.name = name;
        this.columnName = columnName;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getSqlType() {
        return sqlType;
    }
}
