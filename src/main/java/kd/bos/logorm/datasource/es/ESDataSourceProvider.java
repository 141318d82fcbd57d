package kd.bos.logorm.datasource.es;

/**
 * Returns the data source of the tenant and account.
 */
public interface ESDataSourceProvider {
  ESDataSource getDataSource(String tenantId, String accountId);
}
