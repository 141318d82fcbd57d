package kd.bos.logorm.client.es;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.logorm.client.es.optimization.DateInterval;

/**
 * How a table's rows are split into indexes by date: "&lt;schema&gt;-&lt;table&gt;" alone (NONE), or with
 * "-yyyy", "-yyyyMM" or "-yyyyMMdd" of the row's date in the system zone. Names are lower case.
 */
public enum IndexSliceStrategy {
    NONE(null), YEAR("yyyy"), MONTH("yyyyMM"), DAY("yyyyMMdd");

    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private final DateTimeFormatter period;

    IndexSliceStrategy(String pattern) {
        this.period = pattern == null ? null : DateTimeFormatter.ofPattern(pattern);
    }

    /**
     * The strategy of a key such as "month", case ignored.
     */
    public static IndexSliceStrategy of(String key) {
        return valueOf(key.trim().toUpperCase(Locale.ENGLISH));
    }

    /**
     * The index a row of that date goes to.
     */
    public String getIndexSliceName(String schema, String table, Date date) {
        String name = schema + '-' + table;
        if (period != null) {
            name += '-' + period.withZone(ZoneId.systemDefault()).format(date.toInstant());
        }
        return name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * The index of that date's period, or a pattern of the indexes of all periods when date is null.
     */
    public String getIndexAllName(String schema, String table, Date date) {
        if (date == null && period != null) {
            return (schema + '-' + table + "-*").toLowerCase(Locale.ENGLISH);
        }
        return getIndexSliceName(schema, table, date == null ? new Date() : date);
    }

    /**
     * The comma list of the indexes of every period from startDate to the end of the interval.
     */
    public String getIndexAllName(String schema, String table, Date startDate, DateInterval interval) {
        Set<String> names = new LinkedHashSet<>();
        long end = startDate.getTime() + interval.toMillis();
        for (long t = startDate.getTime(); t < end; t += DAY_MILLIS) {
            names.add(getIndexSliceName(schema, table, new Date(t)));
        }
        names.add(getIndexSliceName(schema, table, new Date(end)));
        return String.join(",", names);
    }
}
