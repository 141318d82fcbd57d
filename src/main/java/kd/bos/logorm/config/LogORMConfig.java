/*
 * Static getters over JVM system properties that switch Elasticsearch request logging on and off
 * and set the Elasticsearch client's timeouts, connection pool limits, index slice strategy and
 * SQL fetch size, each with a fixed default.
 */
package kd.bos.logorm.config;

/**
 * Settings from system properties, read on every call; the README lists the keys and defaults.
 */
public class LogORMConfig {

    private LogORMConfig() {
    }

    /**
     * Boolean.parseBoolean gives true only for the text true, in any letter case, so any other
     * value such as yes or 1 reads as false; this holds for all four logging switches.
     */
    public static boolean isLogElasticRequest() {
        return Boolean.parseBoolean(System.getProperty("logorm.log.elasticRequest", "false"));
    }

    public static boolean isLogElasticRequestHost() {
        return Boolean.parseBoolean(System.getProperty("logorm.log.elasticRequest.host", "true"));
    }

    public static boolean isLogElasticRequestRequestBody() {
        return Boolean.parseBoolean(System.getProperty("logorm.log.elasticRequest.requestBody", "false"));
    }

    public static boolean isLogElasticRequestResponseBody() {
        return Boolean.parseBoolean(System.getProperty("logorm.log.elasticRequest.responseBody", "false"));
    }

    /**
     * Integer.getInteger falls back to the default both when the property is unset and when its
     * value does not parse as a decimal int, so a value such as 60s quietly yields 60000.
     */
    public static int getSocketTimeout() {
        return Integer.getInteger("logorm.elastic.socketTimeout", 60000);
    }

    public static int getQueryTimeout() {
        return Integer.getInteger("logorm.elastic.queryTimeout", 10000);
    }

    public static int getConnectionTimeout() {
        return Integer.getInteger("logorm.elastic.connectionTimeout", 10000);
    }

    public static int getMaxPerRouteConn() {
        return Integer.getInteger("logorm.elastic.maxPerRouteConn", 30);
    }

    public static int getMaxTotalConn() {
        return Integer.getInteger("logorm.elastic.maxTotalConn", 100);
    }

    /**
     * A key of IndexSliceStrategy: NONE, YEAR, MONTH or DAY.
     */
    public static String getSliceStrategy() {
        // The text is returned as written, with no check against the listed keys and no change of
        // letter case.
        return System.getProperty("logorm.elastic.sliceStrategy", "MONTH");
    }

    public static int getSqlFetchSize() {
        return Integer.getInteger("logorm.elastic.sqlFetchSize", 1000);
    }
}
