/*
 * Test helpers that build the tenant configuration, entity types and records that LogORM reads,
 * and talk to ElasticsearchStandIn nodes over plain HTTP. A test calls tenant() to register a new
 * tenant's data-center JSON through ConfigurationUtil and bind it as the current request context,
 * entity() to register a log entity stored in table t_log, and record() to make rows. index() and
 * call() then let the test inspect what reached the node. The single shared node ES starts when
 * the class loads and serves every tenant created with default settings.
 */
package kd.bos.logorm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.RequestContextInfo;
import kd.bos.util.ConfigurationUtil;
import standin.elasticsearch.ElasticsearchStandIn;

/**
 * Tenants, entities and records for tests against Elasticsearch stand-ins started in-process.
 */
public final class EsTestSupport {

    /**
     * Started once, when this class loads, and shared by all tests.
     */
    public static final ElasticsearchStandIn ES = ElasticsearchStandIn.start(0);

    /**
     * Gives each tenant() call a new number starting at 1, so tenants from different tests never
     * share configuration keys.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private EsTestSupport() {
    }

    /** Cluster config with one address per stand-in. */
    public static String cluster(ElasticsearchStandIn... nodes) {
        StringBuilder urls = new StringBuilder();
        for (ElasticsearchStandIn node : nodes) {
            // A comma goes before every address but the first; nodes on ports 9201 and 9202 give
            // two entries, for 9201 and then for 9202.
            urls.append(urls.length() == 0 ? "" : ",")
                    .append(String.format("{\"schema\":\"http\",\"ip\":\"127.0.0.1\",\"port\":%d}", node.getPort()));
        }
        return "{\"name\":\"main\",\"number\":\"es\",\"urls\":[" + urls + "]}";
    }

    /** Data center of account "a1" numbered like the tenant; extra is more JSON members. */
    public static String dataCenter(String tenant, boolean enabled, String cluster, String extra) {
        // extra is spliced in right after the esCluster value, so a non-empty extra must begin
        // with a comma, as in ,"k":1; enabled is written as the JSON literal true or false.
        return String.format("[{\"datacenterid\":\"a1\",\"datacenternumber\":\"N%s\",\"isEslogEnable\":%s,"
                + "\"esCluster\":%s%s}]", tenant, enabled, cluster, extra);
    }

    /** A new tenant with the given config, made current; returns its id. */
    public static String tenant(String... dataCenterArgs) {
        String tenant = "t" + SEQ.incrementAndGet();
        // With no argument the tenant gets an enabled data center on ES; otherwise only the first
        // argument is used, as the whole config.
        setConfig(tenant, dataCenterArgs.length == 0 ? dataCenter(tenant, true, cluster(ES), "") : dataCenterArgs[0]);
        // Later code that reads RequestContextInfo sees this tenant with account a1.
        RequestContextInfo.set(tenant, "a1");
        return tenant;
    }

    public static void setConfig(String tenant, String data) {
        // Each %T in data becomes the tenant id, so a config written before the id is known can
        // still name it; the key is mc.tenant. followed by the tenant id and .data.
        ConfigurationUtil.setString("mc.tenant." + tenant + ".data", data.replace("%T", tenant));
    }

    /** Entity with id, opdate, user and level, plus the given properties; table t_log. */
    public static DynamicObjectType entity(String name, DynamicProperty... more) {
        // The four fixed properties fill slots 0 to 3 and the extra ones follow in their given
        // order; id is named as the primary key below.
        DynamicProperty[] props = new DynamicProperty[4 + more.length];
        props[0] = new DynamicProperty("id", "fid", Types.BIGINT);
        props[1] = new DynamicProperty("opdate", "fopdate", Types.TIMESTAMP);
        props[2] = new DynamicProperty("user", "fuser", Types.VARCHAR);
        props[3] = new DynamicProperty("level", "flevel", Types.INTEGER);
        System.arraycopy(more, 0, props, 4, more.length);
        DynamicObjectType type = new DynamicObjectType(name, "t_log", "id", props);
        // Registering makes the type visible to DynamicObjectType.get, which
        // DataEntityMetaProvider uses to look entities up.
        DynamicObjectType.register(type);
        return type;
    }

    /**
     * Only user and level are set, so id and opdate are left for PresetPropertyUtils or the caller
     * to fill.
     */
    public static DynamicObject record(DynamicObjectType type, String user, int level) {
        DynamicObject record = new DynamicObject(type);
        record.set("user", user);
        record.set("level", level);
        return record;
    }

    /** The index of the current tenant's t_log for this month. */
    public static String index() {
        // %<tm reuses the same Date for the two-digit month, so year and month come from one
        // instant; for tenant t3 the name is log-nt3-t_log- followed by four year digits and two
        // month digits.
        return String.format("log-n%s-t_log-%tY%<tm", RequestContextInfo.get().getTenantId(), new java.util.Date());
    }

    /** Calls the stand-in; the body of the answer, success or not. */
    public static JsonNode call(ElasticsearchStandIn es, String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + es.getPort() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            // setDoOutput must come before getOutputStream, and the body is sent as UTF-8 JSON; a
            // null body sends no body at all.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status codes from 400 up are read from the error stream, because getInputStream throws
        // for them; in both cases the body is parsed into a JSON tree.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new ObjectMapper().readTree(in);
        }
    }
}
