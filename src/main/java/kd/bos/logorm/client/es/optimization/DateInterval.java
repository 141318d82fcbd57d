package kd.bos.logorm.client.es.optimization;

import java.util.concurrent.TimeUnit;

/**
 * A length of time from a start date.
 */
public class DateInterval {

    private final long length;
    private final TimeUnit unit;

    public DateInterval(long length, TimeUnit unit) {
        this.length = length;
        this.unit = unit;
    }

    public long toMillis() {
        return unit.toMillis(length);
    }
}
