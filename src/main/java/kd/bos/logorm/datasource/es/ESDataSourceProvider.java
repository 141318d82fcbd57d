package kd.bos.logorm.datasource.es;

/**
 * Returns the data source for the given pair of ids.
 */
public interface ESDataSourceProvider {
  ESDataSource getDataSource(String ecId, String id);
}
