package kd.bos.logorm.metric;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Measures one operation from creation to close, and logs the cost on close.
 */
public class LogORMCostMetric implements AutoCloseable {

    private static final Log log = LogFactory.getLog("LogORM");

    private final String name;
    private final long start = System.currentTimeMillis();

    LogORMCostMetric(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        log.info(String.format("LogORM %s cost:%dms", name, System.currentTimeMillis() - start));
    }
}
