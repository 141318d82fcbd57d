/*
 * Demonstrates a round trip through LogORM: it configures a tenant whose data center has
 * Elasticsearch logging enabled at the address in the first argument, sets the request context,
 * and registers a four-column entity type. Only after that setup does it create the LogORM and
 * call insert, update, query, count and delete on it. The ids that insert returns feed the update
 * of the first row.
 */
package kd.bos.logorm.example;

import java.net.URI;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.RequestContextInfo;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

/**
 * Writes and reads a few log records through LogORM.create(), against the Elasticsearch address in
 * args[0], e.g. http://127.0.0.1:9200.
 */
public class LogORMExample {

    public static void main(String[] args) {
        // An address without an explicit port gives -1 from getPort(), and that -1 is written into
        // the config's port as it is.
        URI es = URI.create(args[0]);
        // The platform's part: the tenant's data-center config, the request context, the entity type.
        ConfigurationUtil.setString("mc.tenant.demo.data", String.format("[{\"datacenterid\":\"acct1\","
                + "\"datacenternumber\":\"demo\",\"isEslogEnable\":true,\"esCluster\":{\"name\":\"main\","
                + "\"number\":\"es1\",\"urls\":[{\"schema\":\"%s\",\"ip\":\"%s\",\"port\":%d}]}}]",
                es.getScheme(), es.getHost(), es.getPort()));
        // These two ids match the "demo" in the config key and the "acct1" datacenterid written
        // just above.
        RequestContextInfo.set("demo", "acct1");
        // Entity "demo_log" on table "t_demo_log" with key "id"; each java.sql.Types code is
        // mapped by DataType.getByJdbcType to an index type: BIGINT to long, TIMESTAMP to date,
        // VARCHAR to keyword, INTEGER to integer.
        DynamicObjectType type = new DynamicObjectType("demo_log", "t_demo_log", "id",
                new DynamicProperty("id", "fid", Types.BIGINT),
                new DynamicProperty("opdate", "fopdate", Types.TIMESTAMP),
                new DynamicProperty("user", "fuser", Types.VARCHAR),
                new DynamicProperty("level", "flevel", Types.INTEGER));
        DynamicObjectType.register(type);

        LogORM orm = LogORM.create();
        List<DynamicObject> logs = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Only user and level are set here; id and opdate are left unset on each of the three
            // rows.
            DynamicObject log = new DynamicObject(type);
            log.set("user", "user" + i);
            log.set("level", i);
            logs.add(log);
        }
        long[] ids = orm.insert(logs);
        System.out.println("inserted ids: " + Arrays.toString(ids));

        DynamicObject change = new DynamicObject(type);
        // ids[0] is the row of user1, whose level goes from 1 to 5; if only level changes, all
        // three rows then have a level above 1.
        change.set("id", ids[0]);
        change.set("level", 5);
        System.out.println("updated: " + orm.update(Collections.singletonList(change)));

        // The same filter array is used for the query and the count, so the two should agree on
        // the rows they cover.
        QFilter[] levelAbove1 = {new QFilter("level", ">", 1)};
        for (DynamicObject log : orm.query("demo_log", "id,user,level,opdate", levelAbove1, 0, 10)) {
            System.out.println("row: " + log.get("id") + " " + log.get("user") + " level " + log.get("level")
                    + " at " + log.get("opdate"));
        }
        System.out.println("count of level > 1: " + orm.count("demo_log", levelAbove1));
        System.out.println("deleted user2: " + orm.delete("demo_log", new QFilter[] {new QFilter("user", "=", "user2")}));
        // Null filters: the shown QueryAction.where builds no condition from null, so nothing is
        // filtered there.
        System.out.println("count of all: " + orm.count("demo_log", null));
        // Ends the JVM even while non-daemon threads, such as pool threads, are still running.
        System.exit(0);
    }
}
