/*
 * Builds two Jackson ObjectMappers once, when the class loads, and returns one of them on each
 * call, so callers share these instances instead of creating their own mappers.
 */
package kd.bos.logorm.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Shared Jackson mappers, with and without indented output.
 */
public class ObjectMapperUtils {

  /**
   * Both mappers skip JSON properties that have no matching Java field instead of failing; they
   * differ only in pretty-printed output.
   */
  private static final ObjectMapper MAPPER = create(false);
  private static final ObjectMapper INDENT_MAPPER = create(true);

  private ObjectMapperUtils() {
  }

  public static ObjectMapper getMapper(boolean indent) {
    return indent ? INDENT_MAPPER : MAPPER;
  }

  private static ObjectMapper create(boolean indent) {
    return new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.INDENT_OUTPUT, indent);
  }
}
