package kd.bos.logorm.datasource.dc;

import kd.bos.logorm.datasource.es.ESConfig;

/**
 * ES settings of a tenant's account, from the management center.
 */
public interface MCApi {

  static MCApi create() {
    return MCApiZKImpl.getINSTANCE();
  }

  ESConfig get(String tenantId, String accountId);

  boolean enableElastic(String tenantId, String accountId);
}
