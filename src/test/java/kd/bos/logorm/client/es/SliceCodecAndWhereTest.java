/*
 * Tests three pieces in isolation: how IndexSliceStrategy names index slices, how the TIMESTAMP
 * codec writes and reads dates in a calendar's zone, and how QueryAction.where turns QFilters into
 * an SQL WHERE clause with typed parameters.
 */
package kd.bos.logorm.client.es;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kd.bos.logorm.EsTestSupport;
import kd.bos.logorm.client.es.optimization.DateInterval;
import kd.bos.logorm.codec.Codec;
import kd.bos.logorm.codec.CodecFactory;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.orm.query.QFilter;

import org.junit.Test;

/**
 * Index slice names, the date codec across time zones and the SQL WHERE of filters.
 */
public class SliceCodecAndWhereTest {

    /**
     * This UTC calendar is passed wherever a zone is needed to write or read dates.
     */
    private static final Calendar UTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    @Test
    public void sliceNames() {
        // The date is built in the JVM's zone, and noon keeps it on 5 March after slicing in any
        // zone.
        Date day = Date.from(LocalDateTime.of(2026, 3, 5, 12, 0).atZone(ZoneId.systemDefault()).toInstant());

        // The strategy name is looked up as given, and both the prefix and the table name are
        // lowercased, as Elasticsearch requires for index names.
        assertEquals("log-abc-t_log-202603", IndexSliceStrategy.of("month").getIndexSliceName("log-ABC", "T_Log", day));
        // MONTH with no date matches every slice through a wildcard; NONE has no suffix at all.
        assertEquals("log-abc-t_log-*", IndexSliceStrategy.MONTH.getIndexAllName("log-abc", "t_log", null));
        assertEquals("log-abc-t_log", IndexSliceStrategy.NONE.getIndexAllName("log-abc", "t_log", null));
        assertEquals("log-abc-t_log-2026", IndexSliceStrategy.YEAR.getIndexAllName("log-abc", "t_log", day));
        // A one-day interval from 5 March covers the slices of the 5th and the 6th, joined with a
        // comma.
        assertEquals("log-abc-t_log-20260305,log-abc-t_log-20260306",
                IndexSliceStrategy.DAY.getIndexAllName("log-abc", "t_log", day, new DateInterval(1, TimeUnit.DAYS)));
    }

    @Test
    public void datesAreWrittenInTheCalendarsZoneAndReadAsTheSameInstant() {
        Codec<?> codec = CodecFactory.getBySQLType(Types.TIMESTAMP);
        Calendar shanghai = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        Date epoch = new Date(0);

        // The epoch is written at 08:00 with a +08:00 offset in Shanghai, and as 00:00 with Z in
        // UTC.
        assertEquals("1970-01-01T08:00:00.000+08:00", codec.encode(epoch, shanghai));
        assertEquals("1970-01-01T00:00:00.000Z", codec.encode(epoch, UTC));
        // An explicit offset wins over the calendar's zone; a text without an offset is read in
        // the calendar's zone, and a long is taken as epoch milliseconds.
        assertEquals(epoch, codec.decode(TextNode.valueOf("1970-01-01T08:00:00.000+08:00"), UTC));
        assertEquals(epoch, codec.decode(TextNode.valueOf("1970-01-01T08:00:00"), shanghai));
        assertEquals(epoch, codec.decode(LongNode.valueOf(0), shanghai));
    }

    @Test
    public void filtersBecomeColumnsWithParameters() {
        EntityMetadataContext metadata = new EntityMetadataContext(EsTestSupport.entity("where_log"));
        QFilter userOrLevel = new QFilter("user", "=", "a").or(new QFilter("level", "not in", new int[] {1, 2}));
        List<Object> params = new ArrayList<>();

        String where = QueryAction.where(metadata, new QFilter[] {userOrLevel, new QFilter("opdate", "is null", null)},
                params, UTC);
        // Filters are joined with AND and each one is bracketed; property names become quoted
        // column names, not in gets one placeholder per value, and is null takes none.
        assertEquals(" WHERE ((\"fuser\" = ?) OR (\"flevel\" NOT IN (?, ?))) AND (\"fopdate\" IS NULL)", where);
        // The three parameters are "a", 1 and 2; each is a map of a type and a value, and an int
        // becomes integer.
        assertEquals(3, params.size());
        assertEquals("integer", ((Map<?, ?>) params.get(2)).get("type"));
        assertEquals(2, ((Map<?, ?>) params.get(2)).get("value"));
        // Null filters give an empty string with no WHERE keyword.
        assertEquals("", QueryAction.where(metadata, null, params, UTC));
    }
}
