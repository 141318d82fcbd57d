package kd.bos.logorm.impl;

import kd.bos.logorm.client.es.RefreshPolicy;

/**
 * Options of the writes made inside a LogORMContextAutoCloseable scope.
 */
public class LogORMContext {

    private final RefreshPolicy refreshPolicy;

    public LogORMContext(RefreshPolicy refreshPolicy) {
        this.refreshPolicy = refreshPolicy;
    }

    public RefreshPolicy getRefreshPolicy() {
        return refreshPolicy;
    }
}
