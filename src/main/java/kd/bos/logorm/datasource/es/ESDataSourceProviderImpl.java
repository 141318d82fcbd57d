/*
 * Hands out one shared provider that passes every lookup straight to RestClientFactory.getClient.
 */
package kd.bos.logorm.datasource.es;

public class ESDataSourceProviderImpl implements ESDataSourceProvider {

  private static final ESDataSourceProviderImpl instance = new ESDataSourceProviderImpl();

  public static ESDataSourceProviderImpl getInstance() {
    return instance;
  }

  @Override
  public ESDataSource getDataSource(String tenantId, String accountId) {
    return RestClientFactory.getClient(tenantId, accountId);
  }
}
