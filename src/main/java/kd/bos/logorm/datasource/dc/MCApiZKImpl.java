/*
 * Resolves Elasticsearch settings per tenant and account from the data center records returned by
 * MCArchive, caching one ESConfig per "tenantId#accountId" key. Every lookup first runs a
 * cross-tenant check that account numbers are unique, then reads the cache. On a miss it registers
 * a configuration observer for the tenant once, then, under a per-tenant lock, loads and caches
 * every data center of that tenant. When the tenant's configuration value changes, the observer
 * drops that tenant's cached entries and the RestClientFactory cache, so the next lookup reloads
 * them.
 */
package kd.bos.logorm.datasource.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.archive.MCArchive;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.RestClientFactory;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ConfigurationUtil;

public class MCApiZKImpl implements MCApi {

  private final static Log log = LogFactory.getLog(MCApiZKImpl.class);

  //构建es配置集合
  private final static Map<String, ESConfig> CACHE = new ConcurrentHashMap<>();

  /**
   * One monitor per tenant, so concurrent misses for the same tenant load its data centers only
   * once while different tenants load in parallel.
   */
  private final static ConcurrentHashMap<String/*tenant id*/, Object> TENANT_LOCK = new ConcurrentHashMap<>();

  /**
   * Marks tenants whose configuration observer is already registered; the stored object itself is
   * never read.
   */
  private final static ConcurrentHashMap<String/*tenant id*/, Object> TENANT_UPDATE = new ConcurrentHashMap<>();

  private final static MCApiZKImpl INSTANCE = new MCApiZKImpl();

  /**
   * Set once the uniqueness check passes, after which later lookups skip the scan.
   */
  private boolean checkAccountNumberTag = false;

  /**
   * Keeps the duplicate-number failure so every later lookup rethrows it instead of scanning
   * again.
   */
  private RuntimeException checkException = null;

  public static MCApiZKImpl getINSTANCE() {
    return INSTANCE;
  }

  @Override
  public ESConfig get(String tenantId, String accountId) {
    // Only a config with a cluster is returned; an account with Elasticsearch disabled has a null
    // cluster, so it fails here just like an unknown account.
    ESConfig config = get0(tenantId, accountId, true);
    if (config != null && config.getCluster() != null) {
      return config;
    }
    throw new KDException(
        BosErrorCode.dataSource,
        String.format("Unknown ElasticSearch data source, rc:%s#%s.", tenantId, accountId));
  }

  private void checkAccountNumber() {
    if (checkException != null){
      throw checkException;
    }
    // Unlocked fast path; the synchronized method tests the tag again, so only one thread does the
    // scan.
    if (checkAccountNumberTag) {
      return;
    }
    checkAccountNumber0();
  }

  private synchronized void checkAccountNumber0() {
    if (checkAccountNumberTag) {
      return;
    }
    List<TenantInfo> tenantInfoList;
    try {
      tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
    } catch (Exception ignored) {
      // If the tenants can't be listed, the tag stays false and the scan is retried on the next
      // lookup.
      return;
    }
    Set<String> accountSet = new HashSet<>();
    for (TenantInfo tenantInfo : tenantInfoList) {
      List<Map> dcs = MCArchive.__getAllDCInfo(tenantInfo.getId());
      if (dcs == null){
        continue;
      }
      for (Map dc : dcs) {
        // Numbers are trimmed and lowercased before comparing, across all tenants, so "Acct " in
        // one tenant and "acct" in another count as a duplicate.
        String accountNumber = ((String) dc.get("datacenternumber")).trim();
        String schema = accountNumber.toLowerCase(Locale.ENGLISH);
        if (accountSet.contains(schema)) {
          checkException = LogORMExceptionFactory.createWithContext("duplicate account number: " + accountNumber);
          throw checkException;
        }
        accountSet.add(schema);
      }
    }
    checkAccountNumberTag = true;
  }

  /**
   * Returns null when the tenant loads but has no data center with this accountId; each caller
   * turns that into its own exception.
   */
  private ESConfig get0(String tenantId, String accountId, boolean check) {
    checkAccountNumber();
    String key = String.format("%s#%s", tenantId, accountId);
    ESConfig cached = CACHE.get(key);
    if (cached != null) {
      return cached;
    }
    // check and register
    // 缓存是否有tenantId
    TENANT_UPDATE.computeIfAbsent(
        tenantId,
        k -> {
          // 监听这个key的配置会常用变化
          ConfigurationUtil.observeString(
              String.format("mc.tenant.%s.data", tenantId),
              null,
              value -> {
                //remove cache
                //查出CACH中keu以tenantId为前缀的key，删除
                List<String> clearKey = new ArrayList<>(CACHE.size());
                // Matching keys are collected first and removed afterwards, and the trailing '#'
                // keeps a change for tenant "1" from also clearing tenant "12".
                for (String cacheKey : CACHE.keySet()) {
                  if (cacheKey != null && cacheKey.startsWith(k + '#')) {
                    clearKey.add(cacheKey);
                  }
                }
                for (String cacheKey : clearKey) {
                  CACHE.remove(cacheKey);
                }

                // Clients built from the old settings are dropped too, so new connections use the
                // reloaded config.
                RestClientFactory.clearCache();
              });
          return new Object();
        });

    Object lock = TENANT_LOCK.computeIfAbsent(tenantId, k -> new Object());
    synchronized (lock) {
      // Checked again inside the lock, because another thread may have filled the cache while this
      // one waited.
      ESConfig config = CACHE.get(key);
      if (config != null) {
        return config;
      }

      List<ESConfig> configs = getByTenantId(tenantId, check);
      for (ESConfig c : configs) {
        // All of the tenant's data centers are cached, not only the requested one, so lookups for
        // sibling accounts hit the cache afterwards.
        CACHE.put(String.format("%s#%s", c.getTenantId(), c.getAccountId()), c);
      }
      return CACHE.get(key);
    }
  }

  //根据租户id查zk去对应配置
  protected List<ESConfig> getByTenantId(String tenantId, boolean check) {
    //调api
    List<Map> dcs = MCArchive.__getAllDCInfo(tenantId);
    // Here a tenant without data center records is an error, while the uniqueness scan simply
    // skips it.
    if (dcs == null) {
      throw new KDException(
          BosErrorCode.dataSource,
          String.format("Get tenant data center info not exist, tenantId: %s.", tenantId));
    }

    List<ESConfig> configs = new ArrayList<>(dcs.size());
    for (Map dc : dcs) {
      //zk返回数据转换为map
      String accountNumber = (String) dc.get("datacenternumber");
      String accountId = (String) dc.get("datacenterid");
      accountNumber = accountNumber.trim();
      accountId = accountId.trim();
      boolean enableElastic;
      // A missing flag means disabled; a value that is not a Boolean fails the cast and is logged
      // and rethrown as a configuration error.
      try {
        //是否启用elastic
        enableElastic =
            Objects.isNull(dc.get("isEslogEnable")) ? false : (boolean) dc.get("isEslogEnable");
      } catch (Exception ex) {
        log.error("MC config error: isEslogEnable not found.");
        throw LogORMExceptionFactory.createWithContext("MC config error: isEslogEnable not found.", ex);
      }

      ESConfig config;
      // The lowercased account number becomes the schema, the index-name prefix.
      String schema = accountNumber.toLowerCase(Locale.ENGLISH);
      if (!enableElastic) {
        // Disabled accounts are still cached, with no cluster and no archive map, so enableElastic
        // can answer false for them.
        config = new ESConfig(schema, null, null, tenantId, accountId, false);
      } else {
        Map<String, Object> esDatasourceConfig =
            Objects.isNull(dc.get("esCluster")) ? null : (Map<String, Object>) dc.get("esCluster");
        //解析es配置，创建ESCluster对象
        ESConfig.ESCluster cluster = parseConfig(esDatasourceConfig, check);

        List<Map<String, Object>> archiveConfig =
            Objects.isNull(dc.get("esArchiveCluster"))
                ? null
                : (List<Map<String, Object>>) dc.get("esArchiveCluster");
        // With no archive clusters the map stays empty rather than null.
        Map<String, ESConfig.ArchiveESInfo> archiveInfo = new HashMap<>(8);
        if (archiveConfig != null && !archiveConfig.isEmpty()) {
          archiveInfo = new HashMap<>(archiveConfig.size());
          for (Map<String, Object> item : archiveConfig) {
            String archiveKey = (String) item.get("key");
            String archiveName = (String) item.get("name");
            Map<String, Object> archiveItemConfig = (Map<String, Object>) item.get("esCluster");
            ESConfig.ESCluster archiveCluster = parseConfig(archiveItemConfig, check);
            // Entries are keyed by the lowercased archive key, while ArchiveESInfo keeps the key
            // as given.
            archiveInfo.put(
                archiveKey.toLowerCase(), new ESConfig.ArchiveESInfo(archiveKey, archiveName, archiveCluster));
          }
        }
        //构建es配置表类
        config = new ESConfig(schema, cluster, archiveInfo, tenantId, accountId, enableElastic);
      }
      configs.add(config);
    }
    return configs;
  }

  private ESConfig.ESCluster parseConfig(Map<String, Object> config, boolean check) {
    // A missing or empty cluster section yields null, which get then reports as an unknown data
    // source.
    if (config == null || config.isEmpty()) {
      return null;
    }
    String name = (String) config.get("name");
    String number = (String) config.get("number");
    String username = (String) config.get("username");
    // The stored password is passed through Encrypters.decode before it is used.
    String password = Encrypters.decode((String) config.get("passwd"));
    List<Map<String, Object>> urls = (List<Map<String, Object>>) config.get("urls");
    ESConfig.ESCluster cluster = new ESConfig.ESCluster(name, number, username, password);
    // Addresses keep their list order; ESCluster.check reads the version from the first one.
    if (urls != null && urls.size() > 0) {
      for (Map<String, Object> url : urls) {
        cluster.addURL((String) url.get("schema"), (String) url.get("ip"), (Integer) url.get("port"));
      }
    }
    return cluster;
  }

  @Override
  public boolean enableElastic(String tenantId, String accountId) {
    // Unlike get, this accepts a config without a cluster; only an unknown account throws.
    ESConfig config = get0(tenantId, accountId, false);
    if (config == null) {
      throw new KDException(
          BosErrorCode.dataSource,
          String.format("Unknown datasource, rc:%s#%s.", tenantId, accountId));
    }
    return config.isEnableElastic();
  }
}
