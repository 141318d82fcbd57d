package kd.bos.logorm.codec;

/**
 * The codec of a column by its java.sql.Types code.
 */
public class CodecFactory {

    private CodecFactory() {
    }

    public static Codec<?> getBySQLType(int sqlType) {
        return DataType.getByJdbcType(sqlType).getCodec();
    }
}
