package kd.bos.logorm.impl;

import kd.bos.db.RequestContextInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.datasource.dc.MCApi;

/**
 * Picks the LogORM implementation for the current tenant and account.
 */
public class LogORMFactory {

    private LogORMFactory() {
    }

    /**
     * Only Elasticsearch storage is supported; an account without it enabled fails.
     */
    public static LogORM create() {
        RequestContextInfo rc = RequestContextInfo.get();
        if (MCApi.create().enableElastic(rc.getTenantId(), rc.getAccountId())) {
            return new LogORMElasticImpl();
        }
        throw new KDException(BosErrorCode.logorm, String.format(
                "LogORM needs elastic storage, which is not enabled, rc:%s#%s.", rc.getTenantId(), rc.getAccountId()));
    }
}
