/*
 * Builds and caches one ESDataSource per tenant and account, reading cluster settings through
 * MCApi. getClient checks the current thread's ArchiveRoute to choose the plain pool or the
 * archive pool, whose key also carries the route. It builds a missing entry through getClient0 and
 * config2DataSource. config2DataSource turns a cluster into a configured RestClient, prefixes the
 * schema, and has the data source load server information before it is cached. clearCache and
 * invalidDataSource take entries out of the pools and close them.
 */
package kd.bos.logorm.datasource.es;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;

import kd.bos.db.archive.ArchiveRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.client.es.IndexExistManager;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.threads.ThreadPools;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.NodeSelector;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

/**
 * 解析mc配置，注册对es的访问
 */
public class RestClientFactory {

    /**
     * Plain schemas become "log-" plus the configured schema; archive schemas become
     * "log-archive-" plus the schema, '-' and the route suffix, so "abc" with suffix "s1" gives
     * "log-archive-abc-s1".
     */
    public static final String SCHEMA_PREFIX = "log-";
    public static final String ARCHIVE_SCHEMA_PREFIX = SCHEMA_PREFIX + "archive-";
    /**
     * 非归档的es数据源池
     */
    private static final Map<String, ESDataSource> POOL = new ConcurrentHashMap<>();

    /**
     * 归档的es数据源池
     */
    private static final Map<String, ESDataSource> ARCHIVE_POOL = new ConcurrentHashMap<>();

    /**
     * One lock per tenant#account key, created on first invalidation and kept afterwards.
     */
    private static final Map<String, ReentrantLock> invalidDataSourceLock = new ConcurrentHashMap<>();

    private RestClientFactory() {
    }

    public static ESDataSource getClient(String tenantId, String accountId) {
        boolean notArchiveRequest = isNotArchiveRequest();
        String key = getKey(notArchiveRequest, tenantId, accountId);
        if (notArchiveRequest) {
            // If building throws, computeIfAbsent stores nothing, so the next call tries again;
            // concurrent calls for one key build it only once.
            return POOL.computeIfAbsent(key, k -> getClient0(tenantId, accountId));
        }
        return ARCHIVE_POOL.computeIfAbsent(key, k -> getClient0(tenantId, accountId, getCurrentArchiveRouteKey()));
    }


    /**
     * For tenant t1 and account a1 the plain key is "t1#a1" and, with route "grp$s1", the archive
     * key is "t1#a1#grp$s1".
     */
    private static String getKey(boolean notArchiveRequest, String tenantId, String accountId) {
        return notArchiveRequest
                ? String.format("%s#%s", tenantId, accountId)
                : String.format("%s#%s#%s", tenantId, accountId, getCurrentArchiveRouteKey());
    }

    private static boolean isNotArchiveRequest() {
        if (ArchiveRoute.get() == null) {
            return true;
        }
        // 配置的mapRouter==log
        return "log".equalsIgnoreCase(getCurrentArchiveRouteKey());

    }

    /**
     * 获取当前请求路由到哪个归档分组
     */
    private static String getCurrentArchiveRouteKey() {
        return ArchiveRoute.getMapRoute("log");
    }

    /**
     * 配置转联接
     *
     * @param cluster 集群配置
     */
    static ESDataSource config2DataSource(ESConfig.ESCluster cluster, String schema, boolean archive, String
            logicArchiveKey) {
        cluster.check();
        String name = cluster.getUsername();
        String password = cluster.getNp1();
        // One HttpHost is made per configured URL, in list order; getClient0 rejects an empty URL
        // list before this point.
        HttpHost[] httpHosts = new HttpHost[cluster.getUrls().size()];
        for (int i = 0; i < cluster.getUrls().size(); i++) {
            httpHosts[i] = createHttpHost(cluster.getUrls().get(i));
        }
        RestClientBuilder builder = RestClient.builder(httpHosts);
        SSLContext sslContext;
        // The first host's scheme alone decides whether an SSL context is made for the whole
        // client.
        if ("https".equals(httpHosts[0].getSchemeName())) {
            try {
                sslContext = SSLContexts.createDefault();
            } catch (Exception e) {
                throw new KDException(BosErrorCode.dataSource, "Create SSLContext for ES HTTPS error");
            }
        } else {
            sslContext = null;
        }

        if (name != null) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(name, password));
            // Credentials, the SSL context and the per-route and total connection limits are all
            // set in this one callback, which is registered only when a username is configured.
            builder.setHttpClientConfigCallback(rcc -> {
                rcc.setDefaultCredentialsProvider(credentialsProvider);
                rcc.setSSLContext(sslContext);
                rcc.setMaxConnPerRoute(LogORMConfig.getMaxPerRouteConn());
                rcc.setMaxConnTotal(LogORMConfig.getMaxTotalConn());
                return rcc;
            });
        }
        // Requests are not routed to nodes that are dedicated masters.
        builder.setNodeSelector(NodeSelector.SKIP_DEDICATED_MASTERS);
        // Connect and socket timeouts come from LogORMConfig, and the wait for a pooled connection
        // uses the configured query timeout.
        builder.setRequestConfigCallback(rcc -> {
            rcc.setConnectTimeout(LogORMConfig.getConnectionTimeout());
            rcc.setSocketTimeout(LogORMConfig.getSocketTimeout());
            rcc.setConnectionRequestTimeout(LogORMConfig.getQueryTimeout());
            return rcc;
        });
        if (!archive) {
            schema = SCHEMA_PREFIX + schema;
        } else {
            schema = ARCHIVE_SCHEMA_PREFIX + schema + '-' + logicArchiveKey;
        }
        ESRestClient esRestClient = new ESRestClientImpl(builder.build());
        ESDataSource esDataSource = new ESDataSource(esRestClient, schema, archive, cluster);
        // 初始化es服务端信息
        esDataSource.setupServerConfig();
        return esDataSource;
    }

    static ESConfig getESConfig(String tenantId, String accountId) {
        // Configuration is fetched on each call, so a rebuilt data source sees the current
        // settings.
        return MCApi.create().get(tenantId, accountId);
    }

    /**
     * 非归档请求
     */
    static ESDataSource getClient0(String tenantId, String accountId) {
        ESConfig config = getESConfig(tenantId, accountId);
        ESConfig.ESCluster cluster = config.getCluster();
        // A missing cluster, or one without URLs, fails here and through computeIfAbsent leaves no
        // pool entry.
        if (cluster == null || cluster.getUrls().isEmpty()) {
            throw new KDException(BosErrorCode.dataSource,
                    String.format("Not found ElasticSearch data source,rc:%s#%s",
                            tenantId, accountId));
        }
        return config2DataSource(cluster, config.getSchema(), false, null);
    }

    /**
     * 归档请求
     */
    static ESDataSource getClient0(String tenantId, String accountId, String archiveRouteKey) {
        ESConfig config = getESConfig(tenantId, accountId);
        Map<String, ESConfig.ArchiveESInfo> archiveMap = config.getArchiveHostInfo();
        if (archiveMap.isEmpty()) {
            throw new KDException(BosErrorCode.dataSource,
                    String.format("Archive route dataSource not found,rc:%s#%s", tenantId,
                            accountId));
        }
        // The route key must contain '$' and is split at the first one, so "Grp$s1" looks up "grp"
        // and passes "s1" as the schema suffix.
        int separatorIndex = archiveRouteKey.indexOf("$");
        String realArchiveKey = archiveRouteKey.substring(0, separatorIndex);
        String logicSuffix = archiveRouteKey.substring(separatorIndex + 1);
        // The part before '$' must name an entry in the archive map, whose keys are lower case.
        // The suffix becomes part of the schema name.
        ESConfig.ESCluster esCluster = archiveMap.get(realArchiveKey.toLowerCase()).getEsCluster();

        if (esCluster == null || esCluster.getUrls().isEmpty()) {
            throw new KDException(BosErrorCode.dataSource,
                    String.format("Not found elastic archive data source,rc:%s#%s",
                            tenantId, accountId));
        }
        // The archive data source keeps the tenant's normal schema name, set apart only by its
        // prefix and suffix.
        return config2DataSource(esCluster, config.getSchema(), true, logicSuffix);
    }

    /**
     * 创建httpHost
     *
     * @param url url配置
     * @return httpHost
     */
    private static HttpHost createHttpHost(ESConfig.URL url) {
        return new HttpHost(url.getHost(), url.getPort(), url.getSchema());
    }

    /**
     * Removal happens on the caller's thread while closing runs once on a pool thread, so this
     * method returns before the clients are closed.
     */
    public static void clearCache() {
        // The data sources are copied out, and only those leave the pools and are closed; one
        // cached meanwhile stays in its pool.
        Set<ESDataSource> destroy = new HashSet<>();
        destroy.addAll(POOL.values());
        destroy.addAll(ARCHIVE_POOL.values());
        IndexExistManager.clearIndexExistCache();
        POOL.values().removeAll(destroy);
        ARCHIVE_POOL.values().removeAll(destroy);
        IndexExistManager.clearIndexExistCache();
        ThreadPools.executeOnce("LogORM-CloseDataSource", () -> {
            for (ESDataSource esDataSource : destroy) {
                closeDataSource(esDataSource);
            }
        });
    }

    public static void invalidDataSource(String tenantId, String accountId) {
        // The lock key is always the plain tenant#account form, shared by both the plain and the
        // archive removal below.
        ReentrantLock lock = invalidDataSourceLock.computeIfAbsent(
                String.format("%s#%s", tenantId, accountId), k -> new ReentrantLock());
        boolean locked = false;
        try {
            locked = lock.tryLock();
            // If another thread is already invalidating the same tenant and account, this call
            // returns at once rather than waiting, and removes nothing.
            if (!locked) {
                return;
            }
            String key = getKey(true, tenantId, accountId);
            ESDataSource ds = POOL.remove(key);
            closeDataSource(ds);
            // The archive key includes the current thread's route, so only the archive data source
            // for that route is removed; entries for other routes stay cached.
            key = getKey(false, tenantId, accountId);
            ds = ARCHIVE_POOL.remove(key);
            closeDataSource(ds);
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    /**
     * Accepts null, so a key with no cached entry can be closed without a check.
     */
    private static void closeDataSource(ESDataSource dataSource) {
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
