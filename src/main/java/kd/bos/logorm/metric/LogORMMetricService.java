/*
 * Singleton that creates a new LogORMCostMetric on each call, named after the operation; closing
 * the metric logs the time elapsed since it was created, so callers create it before the operation
 * and close it after.
 */
package kd.bos.logorm.metric;

/**
 * Hands out the cost metric of each operation.
 */
public class LogORMMetricService {

    private static final LogORMMetricService INSTANCE = new LogORMMetricService();

    public static LogORMMetricService getInstance() {
        return INSTANCE;
    }

    public LogORMCostMetric insertMetric() {
        return new LogORMCostMetric("insert");
    }

    public LogORMCostMetric updateMetric() {
        return new LogORMCostMetric("update");
    }

    public LogORMCostMetric deleteMetric() {
        return new LogORMCostMetric("delete");
    }

    /**
     * The entity name goes into the metric name, so a query of log1 is logged as query log1.
     */
    public LogORMCostMetric queryMetric(String entityName) {
        return new LogORMCostMetric("query " + entityName);
    }
}
