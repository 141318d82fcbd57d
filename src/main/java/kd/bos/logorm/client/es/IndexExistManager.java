/*
 * Before a slice is used, this checks a process-wide set of slice keys and then, under a per-key
 * lock, runs IndexExistAction; on IndexNotFoundException it creates the slice with
 * CreateMappingAction. A key is cached only after either call succeeds, so a failure leaves it
 * absent and the next call tries again. clearIndexExistCache empties the set, so each slice is
 * checked once more on its next use.
 */
package kd.bos.logorm.client.es;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.es.IndexNotFoundException;
import kd.bos.logorm.request.RequestContext;
import kd.bos.threads.ThreadPools;

/**
 * Makes sure a table's index slice exists with the entity's mapping before it is used. Slices known
 * to exist are cached per tenant#account; one lock per slice keeps two callers from both creating it.
 */
public class IndexExistManager {

    private static final Log log = LogFactory.getLog("LogORM");

    private static final Set<String> EXIST_INDEX = ConcurrentHashMap.newKeySet();

    private static final Map<String, Object> INDEX_LOCK = new ConcurrentHashMap<>();

    private IndexExistManager() {
    }

    public static void createMappingIfNotExist(RequestContext context, ESDataSource ds, String tenantId,
            String accountId, String table, String entityName, Date date) {
        IndexExistAction existAction = new IndexExistAction(context, ds, tenantId, accountId, table, date);
        // Tenant, account and slice name joined by '#', for example "demo#acct1#<slice name>", so
        // equal slice names of different tenants stay apart.
        String key = String.format("%s#%s#%s", tenantId, accountId, existAction.getSliceTableName());
        // A lock-free fast path for slices already known to exist.
        if (EXIST_INDEX.contains(key)) {
            return;
        }
        // Check again under the lock: a thread that held it before may have just created the slice
        // and added the key.
        synchronized (INDEX_LOCK.computeIfAbsent(key, k -> new Object())) {
            if (EXIST_INDEX.contains(key)) {
                return;
            }
            try {
                // Exceptions other than IndexNotFoundException propagate, and the key is not
                // cached.
                existAction.execute();
            } catch (IndexNotFoundException ex) {
                new CreateMappingAction(context, ds, tenantId, accountId, entityName, date).execute();
            }
            EXIST_INDEX.add(key);
        }
    }

    /**
     * The same on a background thread; a failure is only logged.
     */
    public static void asyncCreateMappingIfNotExist(RequestContext context, ESDataSource ds, String tenantId,
            String accountId, String table, String entityName, Date date) {
        ThreadPools.executeOnce("LogORM-CreateMapping", () -> {
            try {
                createMappingIfNotExist(context, ds, tenantId, accountId, table, entityName, date);
            } catch (Exception ex) {
                // The caller is not told of the failure; the next call on that slice tries again
                // because the key stayed uncached.
                log.error("Async create mapping of " + table + " fail: " + ex.getMessage(), ex);
            }
        });
    }

    public static void clearIndexExistCache() {
        EXIST_INDEX.clear();
    }
}
