/*
 * Checks how LogORM resolves ES clusters per tenant and account from the data center config built
 * by dataCenter(...) and installed with tenant() or setConfig(). It also covers refusing addresses
 * of two clusters, dropping cached clients when the config changes, ending silent requests at the
 * socket timeout, and reading archive indexes through ArchiveRoute while refusing writes there.
 * The last test parses auto_create_index rules in ActionConfigDetail and ServerConfig without any
 * server. ES2 is a second server used for archive data and moved configs.
 */
package kd.bos.logorm.datasource;

import static java.util.Collections.singletonList;
import static kd.bos.logorm.EsTestSupport.ES;
import static kd.bos.logorm.EsTestSupport.call;
import static kd.bos.logorm.EsTestSupport.cluster;
import static kd.bos.logorm.EsTestSupport.dataCenter;
import static kd.bos.logorm.EsTestSupport.entity;
import static kd.bos.logorm.EsTestSupport.index;
import static kd.bos.logorm.EsTestSupport.record;
import static kd.bos.logorm.EsTestSupport.setConfig;
import static kd.bos.logorm.EsTestSupport.tenant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource.ActionConfigDetail;
import kd.bos.logorm.datasource.es.ESDataSource.ServerConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import standin.elasticsearch.ElasticsearchStandIn;

import org.junit.Test;

/**
 * Data sources per tenant and account from the MC config, archive routes and auto_create_index rules.
 */
public class DataSourceTest {

    private static final ElasticsearchStandIn ES2 = ElasticsearchStandIn.start(0);

    /**
     * A JSON fragment, beginning with a comma, spliced into the data center config: one archive
     * cluster with key G1 that points at ES2.
     */
    private static final String ARCHIVE = ",\"esArchiveCluster\":[{\"key\":\"G1\",\"name\":\"old\",\"esCluster\":"
            + cluster(ES2) + "}]";

    @Test
    public void mcConfigGivesEachAccountItsClusterOrFails() {
        String tenant = tenant(dataCenter("%T ", true, cluster(ES), ARCHIVE));
        ESConfig config = MCApi.create().get(tenant, "a1");

        // The schema is the tenant prefixed with n, the same prefix that appears in index names.
        assertEquals("n" + tenant, config.getSchema());
        assertEquals(ES.getPort(), config.getCluster().getUrls().get(0).getPort());
        // The archive key G1 is looked up in lowercase.
        assertEquals(ES2.getPort(), config.getArchiveHostInfo().get("g1").getEsCluster().getUrls().get(0).getPort());
        // Account a2 has no config, so LogORM.create fails with the data source code.
        RequestContextInfo.set(tenant, "a2");
        assertEquals(BosErrorCode.dataSource, assertThrows(KDException.class, LogORM::create).getErrorCode());

        String disabled = tenant(dataCenter("%T", false, "null", ""));
        // With the data center disabled, create reports the logorm code while MCApi.get reports
        // the data source code.
        assertEquals(BosErrorCode.logorm, assertThrows(KDException.class, LogORM::create).getErrorCode());
        assertEquals(BosErrorCode.dataSource,
                assertThrows(KDException.class, () -> MCApi.create().get(disabled, "a1")).getErrorCode());
    }

    @Test
    public void addressesOfTwoClustersAreRefused() {
        // One cluster entry lists the addresses of two different servers.
        tenant(dataCenter("%T", true, cluster(ES, ES2), ""));
        entity("two_log");

        KDException ex = assertThrows(KDException.class, () -> LogORM.create().count("two_log", null));
        assertTrue(ex.getMessage().contains("address list not belong to one cluster"));
    }

    @Test
    public void configChangeDropsTheCachedClients() throws Exception {
        String tenant = tenant();
        DynamicObjectType type = entity("move_log");
        LogORM.create().insert(singletonList(record(type, "a", 1)));
        // Moving the tenant to ES2 must drop the client cached for ES, or the next insert would
        // still go to ES.
        setConfig(tenant, dataCenter(tenant, true, cluster(ES2), ""));
        LogORM.create().insert(singletonList(record(type, "b", 2)));

        assertTrue(call(ES2, "GET", "/" + index() + "/_mapping", null).has(index()));
        // Only row b is on ES2, so the count of 1 shows that reads follow the new config too.
        assertEquals(1, LogORM.create().count("move_log", null));
    }

    @Test
    public void socketTimeoutEndsARequestThatGetsNoAnswer() throws Exception {
        // A 300 ms socket timeout so that the unanswered request ends quickly.
        System.setProperty("logorm.elastic.socketTimeout", "300");
        try (ServerSocket node = new ServerSocket(0)) {
            // A node that answers GET / and nothing else.
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = node.accept();
                        new Thread(() -> {
                            try {
                                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                                // Only the first request line is read; any other request is left
                                // open with no reply, so the client waits until the socket
                                // timeout.
                                if (in.readLine().startsWith("GET / ")) {
                                    // The cluster info sent for GET / lets the client get far
                                    // enough to send the real request.
                                    String body = "{\"cluster_uuid\":\"u\",\"version\":{\"number\":\"7.17.29\"}}";
                                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                                            + "Content-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes());
                                    socket.close();
                                }
                            } catch (IOException ignored) {
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                }
            });
            // As a daemon the accept thread cannot keep the JVM alive; its loop ends when the try
            // block closes node and accept throws.
            accept.setDaemon(true);
            accept.start();
            tenant(dataCenter("%T", true, "{\"name\":\"s\",\"number\":\"es\",\"urls\":[{\"schema\":\"http\","
                    + "\"ip\":\"127.0.0.1\",\"port\":" + node.getLocalPort() + "}]}", ""));
            entity("silent_log");

            long start = System.currentTimeMillis();
            assertThrows(KDException.class, () -> LogORM.create().count("silent_log", null));
            // Five seconds is a loose bound far above the 300 ms timeout.
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            System.clearProperty("logorm.elastic.socketTimeout");
        }
    }

    @Test
    public void archiveRouteReadsTheArchiveIndexesAndRefusesWrites() throws Exception {
        String tenant = tenant(dataCenter("%T", true, cluster(ES), ARCHIVE));
        DynamicObjectType type = entity("archive_log");
        // The archive index is created on ES2 with one document; its name includes the k1 part of
        // the route below.
        String index = "log-archive-n" + tenant + "-k1-t_log-202001";
        call(ES2, "PUT", "/" + index, "{\"mappings\":{\"properties\":{\"fuser\":{\"type\":\"keyword\"}}}}");
        call(ES2, "POST", "/_bulk", "{\"index\":{\"_index\":\"" + index + "\",\"_id\":\"1\"}}\n{\"fuser\":\"old\"}\n");
        // The route maps log to archive key G1 and k1.
        ArchiveRoute.set(new ArchiveRoute(Collections.singletonMap("log", "G1$k1")));
        try {
            LogORM orm = LogORM.create();
            assertEquals("old", orm.query("archive_log", "user", null, 0, 0).get(0).get("user"));
            KDException insert = assertThrows(KDException.class, () -> orm.insert(singletonList(record(type, "a", 1))));
            assertTrue(insert.getMessage().contains("Can not save data in archive datasource"));
            KDException delete = assertThrows(KDException.class,
                    () -> orm.delete("archive_log", new QFilter[] {new QFilter("user", "=", "old")}));
            assertTrue(delete.getMessage().contains("Can not delete data in archive datasource"));
        } finally {
            // The route is cleared so later tests read from the normal data source.
            ArchiveRoute.set(null);
        }
    }

    @Test
    public void autoCreateIndexRules() throws Exception {
        ActionConfigDetail detail = new ActionConfigDetail();
        // A leading minus denies matching names, the value false denies everything, an empty value
        // allows everything, and a plus allows.
        detail.setAutoCreateIndex("-abc*,logs*");
        assertFalse(detail.isAutoCreateIndex("abc"));
        detail.setAutoCreateIndex("false");
        assertFalse(detail.isAutoCreateIndex("abc"));
        detail.setAutoCreateIndex("");
        assertTrue(detail.isAutoCreateIndex("abc"));
        detail.setAutoCreateIndex("logs*,+abc*");
        assertTrue(detail.isAutoCreateIndex("abc"));
        // Disabling swaps +abc* for -abc* and keeps logs*; the sets are compared because the order
        // of the patterns is not fixed.
        detail.disableAutoCreateIndex("abc");
        assertEquals(new HashSet<>(Arrays.asList("logs*", "-abc*")),
                new HashSet<>(Arrays.asList(detail.getAutoCreateIndex().split(","))));

        // With no settings at all, abc may still be auto-created, so disabling is needed.
        assertTrue(JSONUtils.cast("{}", ServerConfig.class).isNeedDisableAutoCreateIndex("abc"));
        String denied = "{\"action\":{\"auto_create_index\":\"-abc*\"}}";
        assertFalse(JSONUtils.cast("{\"persistent\":" + denied + "}", ServerConfig.class).isNeedDisableAutoCreateIndex("abc"));
        // A transient setting allowing abc* overrides the persistent denial, so disabling is
        // needed again.
        ServerConfig allowedForNow = JSONUtils.cast("{\"persistent\":" + denied
                + ",\"transient\":{\"action\":{\"auto_create_index\":\"abc*\"}}}", ServerConfig.class);
        assertTrue(allowedForNow.isNeedDisableAutoCreateIndex("abc"));
        // Disabling writes -abc* into the transient setting, after which nothing more is needed.
        allowedForNow.disableAutoCreateIndex("abc");
        assertEquals("-abc*", allowedForNow.getTrans().getAction().getAutoCreateIndex());
        assertFalse(allowedForNow.isNeedDisableAutoCreateIndex("abc"));
    }
}
