/*
 * Holds no state or methods, and its private constructor prevents creating instances.
 */
package kd.bos.logorm.utils;

/**
 * http工具
 *
 */
public class HttpUtils {
  private HttpUtils() {
  }
}
