/*
 * Exercises each LogORM job (insert, update, save, delete, query, queryDataSet and count), plus
 * ElasticFieldUpdateManager.updateField, error-code classification and request logging, all
 * against the ES server held by EsTestSupport. Every test calls tenant() before anything reaches
 * ES, then registers its entity type with entity(name). The helper insert writes rows whose users
 * and levels run u1/1 up to uN/N. The helper properties reads the mapping of whatever index()
 * names, and code returns the error code of the KDException a call must throw. Some tests read or
 * edit private maps of ElasticsearchStandIn through reflection, or set system properties that they
 * clear in finally blocks so later tests see the defaults.
 */
package kd.bos.logorm;

import static java.util.Collections.singletonList;
import static kd.bos.logorm.EsTestSupport.ES;
import static kd.bos.logorm.EsTestSupport.call;
import static kd.bos.logorm.EsTestSupport.entity;
import static kd.bos.logorm.EsTestSupport.index;
import static kd.bos.logorm.EsTestSupport.record;
import static kd.bos.logorm.EsTestSupport.tenant;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.client.es.ElasticFieldUpdateManager;
import kd.bos.logorm.request.RequestContext;
import kd.bos.orm.query.QFilter;
import standin.elasticsearch.ElasticsearchStandIn;

import org.junit.Test;

/**
 * One test per LogORM job, through LogORM.create() against the Elasticsearch stand-in.
 */
public class LogORMJobsTest {

    /**
     * All rows go in one batch through one LogORM, which is returned so the test can keep using
     * it; insert(type, 3) gives u1/1, u2/2 and u3/3.
     */
    private static LogORM insert(DynamicObjectType type, int count) {
        List<DynamicObject> records = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            records.add(record(type, "u" + i, i));
        }
        LogORM orm = LogORM.create();
        orm.insert(records);
        return orm;
    }

    /**
     * Jackson's path() yields a MissingNode instead of null at each absent step, so callers can
     * test isMissingNode() while the index or its mapping does not exist yet.
     */
    private static JsonNode properties() throws Exception {
        return call(ES, "GET", "/" + index() + "/_mapping", null).path(index()).path("mappings").path("properties");
    }

    /**
     * assertThrows fails the test unless a KDException comes out, and returning its error code
     * lets tests tell BosErrorCode.logorm from logormWarn.
     */
    private static ErrorCode code(Runnable call) {
        return assertThrows(KDException.class, call::run).getErrorCode();
    }

    @Test
    public void insertPresetsIdsAndOpDatesAndMakesTheSliceWithItsMapping() throws Exception {
        String tenant = tenant();
        DynamicObjectType type = entity("insert_log");
        List<DynamicObject> records = Arrays.asList(record(type, "a", 1), record(type, "b", 2));
        // insert returns the generated ids and also writes each one back into its record's id,
        // which the next two asserts compare.
        long[] ids = LogORM.create().insert(records);

        assertEquals(records.get(0).get("id"), ids[0]);
        assertEquals(records.get(1).get("id"), ids[1]);
        assertNotEquals(ids[0], ids[1]);
        // opdate was not given by record() here but is filled in by insert.
        assertNotNull(records.get(1).get("opdate"));
        // Fields are stored under their column names, so opdate appears as fopdate, typed as a
        // date in the slice's mapping.
        assertEquals("date", properties().path("fopdate").path("type").asText());
        // auto_create_index is a comma-separated list of patterns, and a leading minus denies
        // matching names, so this checks that auto-creation is turned off for this tenant's log
        // indexes.
        String autoCreate = call(ES, "GET", "/_cluster/settings", null).path("persistent").path("action")
                .path("auto_create_index").asText();
        assertTrue(Arrays.asList(autoCreate.split(",")).contains("-log-n" + tenant + "*"));
    }

    @Test
    public void updateNeedsThePrimaryKeyAndChangesOnlySetFields() throws Exception {
        tenant();
        DynamicObjectType type = entity("update_log");
        LogORM orm = LogORM.create();
        long id = orm.insert(singletonList(record(type, "a", 1)))[0];
        // The change record carries only the primary key and one field, so the update must leave
        // user untouched.
        DynamicObject change = new DynamicObject(type);
        change.set("id", id);
        change.set("level", 7);

        assertEquals(1, orm.update(singletonList(change)));
        // Start 0 and limit 0 return the single stored row here.
        DynamicObject row = orm.query("update_log", "user,level", null, 0, 0).get(0);
        assertEquals("a", row.get("user"));
        assertEquals(7, row.get("level"));
        // This record was never inserted, so it has no id from insert, and update refuses it with
        // the error code rather than the warning code.
        assertEquals(BosErrorCode.logorm, code(() -> orm.update(singletonList(record(type, "b", 2)))));

        // A slice dropped behind the index cache: the batch is resent as an update, so no row loses a field.
        DynamicObject old = record(type, "o", 1);
        // An opdate of new Date(0) routes the row to the epoch's month slice, named from the JVM's
        // zone: 197001 in UTC, 196912 west of it.
        old.set("opdate", new Date(0));
        orm.insert(singletonList(old));
        // The slice is removed straight from the server's private map while LogORM still knows it,
        // and assertNotNull proves that the slice existed.
        java.lang.reflect.Field indexes = ElasticsearchStandIn.class.getDeclaredField("indexes");
        indexes.setAccessible(true);
        synchronized (ES) {
            // index() ends in the current slice digits; replacing them with the epoch's year and
            // month gives the old slice's name.
            assertNotNull(((Map<?, ?>) indexes.get(ES)).remove(index().replaceAll("\\d+$", String.format("%tY%<tm", new Date(0)))));
        }
        DynamicObject gone = new DynamicObject(type);
        gone.set("id", old.get("id"));
        // gone keeps the old opdate so that its update targets the removed slice and not the
        // current one.
        gone.set("opdate", old.get("opdate"));
        gone.set("level", 8);
        change.set("level", 8);
        // Of the two records only one is counted as updated.
        assertEquals(1, orm.update(Arrays.asList(change, gone)));
        assertEquals("a", orm.query("update_log", "user", new QFilter[] {new QFilter("id", "=", id)}, 0, 0).get(0).get("user"));
    }

    @Test
    public void saveInsertsOrReplacesById() {
        tenant();
        DynamicObjectType type = entity("save_log");
        // save is reached through the InnerLogORM cast.
        InnerLogORM orm = (InnerLogORM) LogORM.create();
        long id = orm.save(singletonList(record(type, "a", 1)))[0];
        DynamicObject again = record(type, "b", 2);
        again.set("id", id);

        // Saving a record with an existing id returns that same id.
        assertArrayEquals(new long[] {id}, orm.save(singletonList(again)));
        // A single row with user b shows that the second save replaced the first row instead of
        // adding one.
        List<DynamicObject> rows = LogORM.create().query("save_log", "id,user", null, 0, 0);
        assertEquals(1, rows.size());
        assertEquals("b", rows.get(0).get("user"));
    }

    @Test
    public void deleteByFiltersReturnsTheCount() {
        tenant();
        LogORM orm = insert(entity("delete_log"), 3);

        // Levels 1, 2 and 3 were inserted; the filter level >= 2 matches two rows, which leaves
        // one for count.
        assertEquals(2, orm.delete("delete_log", new QFilter[] {new QFilter("level", ">=", 2)}));
        assertEquals(1, orm.count("delete_log", null));
    }

    @Test
    public void queryReadsTheFieldsOfFilteredRowsAfterSkipUpToLimit() {
        tenant();
        LogORM orm = insert(entity("query_log"), 5);

        // Levels 1 to 4 pass the filter; start 1 skips u1 and limit 2 stops after u2 and u3; the
        // space after the comma in the field list is accepted.
        List<DynamicObject> rows = orm.query("query_log", "user, level", new QFilter[] {new QFilter("level", "<", 5)}, 1, 2);
        assertEquals(2, rows.size());
        assertEquals("u2", rows.get(0).get("user"));
        assertEquals(3, rows.get(1).get("level"));
    }

    @Test
    public void queryWithoutIndexIsEmptyAndMakesTheMappingInTheBackground() throws Exception {
        tenant();
        entity("new_log");

        // A query before any row exists returns an empty list rather than failing.
        assertTrue(LogORM.create().query("new_log", "user", null, 0, 10).isEmpty());
        // Waits up to 100 times 50 ms, five seconds in all, for the mapping that the query starts
        // in the background.
        for (int i = 0; i < 100 && properties().isMissingNode(); i++) {
            Thread.sleep(50);
        }
        assertEquals("keyword", properties().path("fuser").path("type").asText());
    }

    @Test
    public void queryDataSetPagesThroughTheCursorAndClosingClosesIt() throws Exception {
        // With a fetch size of 2, the five rows take pages of 2, 2 and 1, so the server cursor is
        // still open after the first row.
        System.setProperty("logorm.elastic.sqlFetchSize", "2");
        try {
            tenant();
            LogORM orm = insert(entity("dataset_log"), 5);
            java.lang.reflect.Field cursors = ElasticsearchStandIn.class.getDeclaredField("cursors");
            cursors.setAccessible(true);

            DataSet open = orm.queryDataSet("dataset_log", "user", null, 0, 0);
            assertEquals("u1", open.next().get("user"));
            // Reading one row leaves exactly one cursor open on the server.
            assertEquals(1, ((Map<?, ?>) cursors.get(ES)).size());
            // Closing the DataSet early must also clear the server-side cursor.
            open.close();
            assertTrue(((Map<?, ?>) cursors.get(ES)).isEmpty());

            List<Object> users = new ArrayList<>();
            try (DataSet all = orm.queryDataSet("dataset_log", "user", null, 0, 0)) {
                // forEachRemaining comes from Iterator; get(0) is the first and only selected
                // field.
                all.forEachRemaining(row -> users.add(row.get(0)));
            }
            // All five users arrive in insert order across the three pages.
            assertEquals(Arrays.asList("u1", "u2", "u3", "u4", "u5"), users);
        } finally {
            System.clearProperty("logorm.elastic.sqlFetchSize");
        }
    }

    @Test
    public void countByFilters() {
        tenant();
        LogORM orm = insert(entity("count_log"), 3);

        // The in filter matches u1 and u3 out of three rows.
        assertEquals(2, orm.count("count_log", new QFilter[] {new QFilter("user", "in", new String[] {"u1", "u3"})}));
    }

    @Test
    public void updateFieldAddsANewColumnToTodaysIndex() throws Exception {
        String tenant = tenant();
        // Inserting one row creates today's index with the mapping the entity had at that time.
        insert(entity("field_log"), 1);
        // Re-registering the entity with an extra VARCHAR property ip, stored as fip, does not
        // touch the existing mapping, as the next assert shows.
        entity("field_log", new DynamicProperty("ip", "fip", Types.VARCHAR));
        RequestContext context = new RequestContext();

        assertTrue(properties().path("fip").isMissingNode());
        // geo is an object field, with properties and no type, that the entity metadata does not
        // know; fip must still be added next to it.
        call(ES, "PUT", "/" + index() + "/_mapping", "{\"properties\":{\"geo\":{\"properties\":{\"lat\":{\"type\":\"double\"}}}}}");
        ElasticFieldUpdateManager.updateField("field_log", context, tenant, "a1",
                context.getDataEntityMetaProvider().getEntityMetadata("field_log"));
        // The VARCHAR property is mapped as a keyword.
        assertEquals("keyword", properties().path("fip").path("type").asText());
    }

    @Test
    public void bulkGivesZeroForAFailedRowAndFailsWhenAllFail() {
        tenant();
        DynamicObjectType type = entity("bulk_log");
        LogORM orm = LogORM.create();
        long id = orm.insert(singletonList(record(type, "a", 1)))[0];
        // A second record reusing an existing id makes its bulk row fail.
        DynamicObject duplicate = record(type, "b", 2);
        duplicate.set("id", id);

        // In a mixed batch the failed row gets id 0 while the other row still gets a real id.
        long[] ids = orm.insert(Arrays.asList(duplicate, record(type, "c", 3)));
        assertEquals(0, ids[0]);
        assertNotEquals(0, ids[1]);
        // When every row of the batch fails, insert throws instead of returning zeros.
        assertEquals(BosErrorCode.logorm, code(() -> orm.insert(singletonList(duplicate))));
    }

    @Test
    public void starInLikeAndSyntaxErrorsAreWarningsOtherFailuresErrors() {
        tenant();
        LogORM orm = insert(entity("error_log"), 1);

        assertEquals(BosErrorCode.logormWarn,
                code(() -> orm.query("error_log", "user", new QFilter[] {new QFilter("user", "like", "u*")}, 0, 0)));
        assertEquals(BosErrorCode.logormWarn,
                code(() -> orm.count("error_log", new QFilter[] {new QFilter("user", "in", new String[0])})));
        // The entity now has ip, but the index has no fip, so this failure is not a warning and
        // carries the error code.
        entity("error_log", new DynamicProperty("ip", "fip", Types.VARCHAR));
        assertEquals(BosErrorCode.logorm, code(() -> orm.query("error_log", "ip", null, 0, 0)));
    }

    @Test
    public void requestLogFollowsTheConfigSwitches() {
        tenant();
        LogORM orm = insert(entity("log_log"), 1);
        // System.err is captured with autoflush so that output is visible at once, and restored in
        // the finally block.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            orm.count("log_log", null);
            // With no switch set, requests are not logged.
            assertFalse(out.toString().contains("#cost:"));
            System.setProperty("logorm.log.elasticRequest", "true");
            orm.count("log_log", null);
            // The first switch logs the host and the request line; count is sent to the SQL
            // endpoint.
            assertTrue(out.toString().contains("host:http://127.0.0.1:" + ES.getPort() + "\nPOST /_sql?format=json\n"));
            // Without the second switch the request body is left out.
            assertFalse(out.toString().contains("body:"));
            System.setProperty("logorm.log.elasticRequest.requestBody", "true");
            orm.count("log_log", null);
            assertTrue(out.toString().contains("body:\n>>>Security"));
        } finally {
            System.setErr(err);
            System.clearProperty("logorm.log.elasticRequest");
            System.clearProperty("logorm.log.elasticRequest.requestBody");
        }
    }
}
