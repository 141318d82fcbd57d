/*
 * Each constant joins three things a column needs: the field type for index mappings, the type tag
 * of an SQL parameter, and a codec. getByJdbcType maps a java.sql.Types code to a constant, so one
 * code from entity metadata decides the mapping, the parameter encoding and the row decoding.
 * SimpleCodec wraps a pair of lambdas per type, and DateCodec handles zones.
 */
package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Function;

import kd.bos.logorm.exception.LogORMExceptionFactory;

/**
 * Column types as stored in Elasticsearch: the field type, the SQL parameter type and the codec.
 */
public enum DataType {
    /**
     * Any value is written with toString and read back as text.
     */
    STRING("keyword", "keyword", new SimpleCodec<>(Object::toString, JsonNode::asText)),
    /**
     * number() accepts text too: "42" gives 42, and 3.7 is truncated to 3 by intValue.
     */
    INTEGER("integer", "integer", new SimpleCodec<>(v -> number(v).intValue(), JsonNode::asInt)),
    LONG("long", "long", new SimpleCodec<>(v -> number(v).longValue(), JsonNode::asLong)),
    /**
     * Stored as a double in the index, but written as a BigDecimal made from the value's text and
     * read back with decimalValue.
     */
    DECIMAL("double", "double", new SimpleCodec<>(v -> new BigDecimal(v.toString()), JsonNode::decimalValue)),
    DOUBLE("double", "double", new SimpleCodec<>(v -> number(v).doubleValue(), JsonNode::asDouble)),
    /**
     * Boolean.valueOf is true only for "true", ignoring case, so "1" is written as false.
     */
    BOOLEAN("boolean", "boolean", new SimpleCodec<>(v -> Boolean.valueOf(v.toString()), JsonNode::asBoolean)),
    /**
     * Date parameters use the "datetime" tag, while the mapping type is "date".
     */
    DATE("date", "datetime", new DateCodec());

    private final String esType;
    private final String paramType;
    private final Codec<?> codec;

    DataType(String esType, String paramType, Codec<?> codec) {
        this.esType = esType;
        this.paramType = paramType;
        this.codec = codec;
    }

    /**
     * For example, NVARCHAR gives STRING, NUMERIC gives DECIMAL and TIMESTAMP gives DATE; any code
     * not listed, such as BLOB, throws.
     */
    public static DataType getByJdbcType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
            case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return STRING;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return INTEGER;
            case Types.BIGINT:
                return LONG;
            case Types.DECIMAL: case Types.NUMERIC:
                return DECIMAL;
            case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
                return DOUBLE;
            case Types.BIT: case Types.BOOLEAN:
                return BOOLEAN;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                return DATE;
            default:
                throw LogORMExceptionFactory.create("Unsupported sql type:%s", sqlType);
        }
    }

    /**
     * Field type in the index mapping.
     */
    public String getEsType() {
        return esType;
    }

    /**
     * Type of an Elasticsearch SQL parameter.
     */
    public String getParamType() {
        return paramType;
    }

    public Codec<?> getCodec() {
        return codec;
    }

    private static Number number(Object value) {
        // A value that is not a Number goes through BigDecimal of its text, so text that is not a
        // number throws NumberFormatException.
        return value instanceof Number ? (Number) value : new BigDecimal(value.toString());
    }

    /**
     * Null stays null both ways.
     */
    private static class SimpleCodec<T> implements Codec<T> {
        private final Function<Object, Object> encoder;
        private final Function<JsonNode, T> decoder;

        SimpleCodec(Function<Object, Object> encoder, Function<JsonNode, T> decoder) {
            this.encoder = encoder;
            this.decoder = decoder;
        }

        @Override
        public Object encode(Object value, Calendar calendar) {
            return value == null ? null : encoder.apply(value);
        }

        @Override
        public T decode(JsonNode node, Calendar calendar) {
            return node == null || node.isNull() ? null : decoder.apply(node);
        }
    }

    /**
     * Writes ISO-8601 text with the offset of the calendar's zone; reads ISO-8601 text or epoch
     * millis. Text is passed through as written.
     */
    private static class DateCodec implements Codec<Date> {
        /**
         * XXX writes Z for a zero offset and otherwise an offset such as +08:00; milliseconds are
         * always three digits.
         */
        private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

        @Override
        public Object encode(Object value, Calendar calendar) {
            if (value instanceof Date || value instanceof Number) {
                // A Number is taken as epoch milliseconds.
                long millis = value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue();
                return FORMAT.withZone(calendar.getTimeZone().toZoneId()).format(Instant.ofEpochMilli(millis));
            }
            // Other values, such as strings, are passed on as text without being checked.
            return value == null ? null : value.toString();
        }

        @Override
        public Date decode(JsonNode node, Calendar calendar) {
            if (node == null || node.isNull()) {
                return null;
            }
            // Numeric nodes are epoch milliseconds.
            if (node.isNumber()) {
                return new Date(node.asLong());
            }
            // The zone override applies only when the text carries no offset; text with an offset
            // is read at its own offset.
            DateTimeFormatter parser = DateTimeFormatter.ISO_DATE_TIME.withZone(calendar.getTimeZone().toZoneId());
            return Date.from(Instant.from(parser.parse(node.asText())));
        }
    }
}
