package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;

/**
 * Converts a column value to its Elasticsearch JSON value and back; dates use the calendar's zone.
 */
public interface Codec<T> {

    Object encode(Object value, Calendar calendar);

    T decode(JsonNode node, Calendar calendar);
}
