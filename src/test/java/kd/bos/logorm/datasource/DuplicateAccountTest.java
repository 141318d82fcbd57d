/*
 * Two tenants whose data centers carry the account numbers X and x , which differ only in case and
 * a trailing space, count as using the same number. Every LogORM.create() then fails with a
 * duplicate-number message.
 */
package kd.bos.logorm.datasource;

import static kd.bos.logorm.EsTestSupport.ES;
import static kd.bos.logorm.EsTestSupport.cluster;
import static kd.bos.logorm.EsTestSupport.dataCenter;
import static kd.bos.logorm.EsTestSupport.setConfig;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import kd.bos.db.RequestContextInfo;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.exception.LogORMException;

import org.junit.Test;

/**
 * Alone in its JVM: the duplicate stays in the MCApiZKImpl singleton.
 */
public class DuplicateAccountTest {

    @Test
    public void anAccountNumberUsedByTwoTenantsFailsEveryCall() {
        setConfig("dupA", dataCenter("X", true, cluster(ES), ""));
        setConfig("dupB", dataCenter("x ", true, cluster(ES), ""));
        RequestContextInfo.set("dupA", "a1");

        // Two rounds show that the failure repeats rather than happening only on the first call.
        for (int i = 0; i < 2; i++) {
            LogORMException ex = assertThrows(LogORMException.class, LogORM::create);
            assertTrue(ex.getMessage().startsWith("duplicate account number: N"));
        }
    }
}
