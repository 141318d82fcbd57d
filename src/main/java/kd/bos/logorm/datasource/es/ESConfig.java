/*
 * Holds the Elasticsearch settings of one account: the index-name prefix, the main cluster,
 * optional archive clusters keyed by archive key, and whether Elasticsearch is enabled. ESCluster
 * carries the connection data of one cluster and can verify it. It contacts each address at "/",
 * requires every address to report the cluster_uuid of the first, and then reads the version from
 * the first address. URL is a plain schema, host and port triple, and ESInfo is a separate address
 * holder whose scheme defaults to "http".
 */
package kd.bos.logorm.datasource.es;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.HttpResponse;
import kd.bos.util.JSONUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ESConfig {

  private String schema;

  /**
   * Null when Elasticsearch is disabled for the account or when no main cluster section was
   * configured.
   */
  private ESCluster cluster;

  private String tenantId;

  private String accountId;

  private boolean enableElastic;

  /**
   * 归档索引的配置
   */
  private final Map<String,ArchiveESInfo> archiveHostInfo;

  /**
   * hostInfo is stored by reference, so later changes to the caller's map show through
   * getArchiveHostInfo.
   */
  public ESConfig(String schema, ESCluster cluster, Map<String,ArchiveESInfo> hostInfo, String tenantId, String accountId, boolean enableElastic) {
    this.schema = schema;
    this.cluster = cluster;
    this.tenantId = tenantId;
    this.accountId = accountId;
    this.enableElastic = enableElastic;
    // 归档索引的配置
    this.archiveHostInfo = hostInfo;
  }

  public String getSchema() {
    return schema;
  }

  public ESCluster getCluster() {
    return cluster;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getAccountId() {
    return accountId;
  }

  public boolean isEnableElastic() {
    return enableElastic;
  }

  /**
   * 获取归档索引的配置
   * @return
   */
  public Map<String,ArchiveESInfo> getArchiveHostInfo() {
    return this.archiveHostInfo;
  }


  /**
   * 归档索引配置
   */
  public static class ArchiveESInfo {

    private final String key;

    private final String name;

    private final ESCluster esCluster;

    public ArchiveESInfo(String key, String name, ESCluster esCluster) {
      this.key = key;
      this.name = name;
      this.esCluster = esCluster;
    }

    public String getKey() {
      return key;
    }

    public String getName() {
      return name;
    }

    public ESCluster getEsCluster() {
      return esCluster;
    }
  }

  /**
   * Connection data for one Elasticsearch cluster, with its addresses kept in the order they were
   * added.
   */
  public static class ESCluster {

    private final String key;
    private final String number;
    private final String username;
    private final String password;
    /**
     * Zero until check or setVersion sets it.
     */
    private int version;

    private final List<URL> urls;

    public ESCluster(String key, String number, String username, String password) {
      this.urls = new ArrayList<>();
      this.key = key;
      this.number = number;
      this.username = username;
      this.password = password;
    }

    public void addURL(String schema, String host, int port) {
      urls.add(new URL(schema, host, port));
    }

    public String getKey() {
      return key;
    }

    public String getNumber() {
      return number;
    }

    public String getUsername() {
      return username;
    }

    /**
     * Returns the password exactly as passed to the constructor.
     */
    public String getNp1() {
      return password;
    }

    /**
     * Returns the live list, so changes made by callers affect later checks.
     */
    public List<URL> getUrls() {
      return urls;
    }

    public int getVersion() {
      return version;
    }

    public void setVersion(int version) {
      this.version = version;
    }

    /**
     * Makes one request per address plus a version request, and throws on an empty address list, a
     * failing address or a cluster_uuid mismatch.
     */
    public void check() {
      if (urls.isEmpty()) {
        throw LogORMExceptionFactory.createWithContext("cluster:" + number + " address info is empty.");
      }
      //检测是否属于同一个集群实例。康康集群id是否一致
      if (urls.size() == 1) {
        // With a single address the uuid is not compared, so a reply without cluster_uuid still
        // passes.
        check0(urls.get(0));
      } else {
        String clusterUUID = check0(urls.get(0));
        // For example, addresses whose uuids are "u1" and "u1" pass, while "u1" and "u2" throw at
        // the second address.
        for (int i = 1; i < urls.size(); i++) {
          // All addresses must report the same cluster_uuid as the first one, which must have one.
          if (clusterUUID == null || !clusterUUID.equals(check0(urls.get(i)))) {
            throw LogORMExceptionFactory.createWithContext("address list not belong to one cluster, please check es cluster.");
          }
        }
      }
      //获取集群版本
      URL url = urls.get(0);
      // The version is read from the first address only; the uuid check above is what ties the
      // other addresses to the same cluster.
      ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(), username, password, url.getSchema(), null, null);
      this.version = getVersion(elasticsearchConfig);
    }

    /**
     * This and the next two methods are protected so subclasses can replace the network-facing
     * steps.
     */
    protected int getVersion(ElasticsearchConfig elasticsearchConfig){
      return ElasticSearchUtil.getVersion(elasticsearchConfig);
    }

    protected ESRestClient getRestClient(RestClient client){
      return new ESRestClientImpl(client);
    }

    /**
     * Parses the root-endpoint JSON and returns its cluster_uuid field, or null if the field is
     * absent.
     */
    protected String getClusterUUID(HttpResponse response) throws IOException {
      Map<String,Object> map = JSONUtils.cast(response.getData(), Map.class);
      return (String) map.get("cluster_uuid");
    }

    /**
     * Builds a throwaway RestClient for one address, sends GET "/", and returns the reported
     * cluster_uuid; the client is closed whether the request succeeds or fails.
     */
    private String check0(URL url) {
      //根据配置创建es的rest客户端
      RestClientBuilder builder = RestClient.builder(new HttpHost(url.getHost(), url.getPort(), url.getSchema()));
      SSLContext sslContext;
      // Only the exact lowercase scheme "https" gets an SSL context; any other value is treated as
      // plain HTTP.
      if ("https".equals(url.getSchema())) {
        try {
          sslContext = SSLContexts.createDefault();
        } catch (Exception e) {
          throw new KDException(BosErrorCode.dataSource, "Create SSLContext for ES HTTPS error");
        }
      } else {
        sslContext = null;
      }
      // Credentials, the SSL context and a pool of one connection are installed together, and only
      // when a username is set.
      if (username != null) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
            AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        builder.setHttpClientConfigCallback(
            rcc -> {
              rcc.setSSLContext(sslContext);
              rcc.setDefaultCredentialsProvider(credentialsProvider);
              rcc.setMaxConnPerRoute(1);
              rcc.setMaxConnTotal(1);
              return rcc;
            });
      }
      builder.setRequestConfigCallback(
          rcc -> {
            // Timeouts are read from LogORMConfig each time a client is built, so updated values
            // apply to the next check.
            rcc.setConnectTimeout(LogORMConfig.getConnectionTimeout());
            rcc.setSocketTimeout(LogORMConfig.getSocketTimeout());
            rcc.setConnectionRequestTimeout(LogORMConfig.getQueryTimeout());
            return rcc;
          });

      RestClient client = builder.build();

      HttpRequest httpRequest = new HttpRequest();
      httpRequest.setRequestType(HttpRequest.RequestType.GET);
      httpRequest.setEndpoint("/");
      httpRequest.setContentType(HttpRequest.ContentType.JSON);
      ESRestClient esRestClient = getRestClient(client);
      try {
        HttpResponse response = esRestClient.doRequest(httpRequest);
        // A non-OK reply fails the check with the cluster number and the server's error message.
        if (!response.isOk()) {
          throw LogORMExceptionFactory.createWithContext("please check elastic cluster:" + number + " config. error msg: " + response.getError().getMessage());
        }
        try {
          return  getClusterUUID(response);
        } catch (IOException e) {
          throw LogORMExceptionFactory.createWithContext("check elastic cluster:" + number + " error. error msg: " + e.getMessage(), e);
        }
      } finally {
        // Close failures are ignored so they can't replace the result or the original exception.
        try {
          esRestClient.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  public static class URL {
    private final String schema;
    private final String host;
    private final int port;

    public URL(String schema, String host, int port) {
      this.schema = schema;
      this.host = host;
      this.port = port;
    }

    public String getSchema() {
      return schema;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }
  }

  public static class ESInfo {
    private final String address;
    private final int port;
    private final String scheme;
    private final String name;
    private final String password;

    public ESInfo(String address, int port, String scheme, String name, String password) {
      // Only a null scheme is replaced; any other value is kept as given.
      if (scheme == null) {
        scheme = "http";
      }
      this.address = address;
      this.port = port;
      this.scheme = scheme;
      this.name = name;
      this.password = password;
    }

    public String getAddress() {
      return address;
    }

    public int getPort() {
      return port;
    }

    public String getScheme() {
      return scheme;
    }

    public String getName() {
      return name;
    }

    public String getNp1() {
      return password;
    }
  }
}
