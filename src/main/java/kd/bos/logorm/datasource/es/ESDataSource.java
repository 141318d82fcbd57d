/*
 * Wraps a REST client for one index prefix and, through setupServerConfig, makes sure the cluster
 * won't auto-create indices under that prefix. It reads the cluster's transient and persistent
 * action.auto_create_index settings into ServerConfig and decides from both whether indices named
 * prefix* could still be auto-created. If so, it adds a "-prefix*" deny entry and sends the edited
 * settings back with a PUT. Failures in this path are logged as warnings and never thrown.
 */
package kd.bos.logorm.datasource.es;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.HttpResponse;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESDataSource  {

  private final static Logger log = LoggerFactory.getLogger(ESDataSource.class);

  /**
   * Owned by this data source; close shuts it down.
   */
  private final ESRestClient client;

  /**
   * 索引名前缀
   */
  private final String schema;

  /**
   * 是否归档类型
   */
  private final boolean archive;

  private final ESConfig.ESCluster esCluster;

  public ESDataSource(ESRestClient client, String schema, boolean archive, ESConfig.ESCluster esCluster) {
    this.client = client;
    this.schema = schema;
    this.archive = archive;
    this.esCluster = esCluster;
  }

  public ESRestClient getClient() {
    return client;
  }

  public String getSchema() {
    return schema;
  }

  public boolean isArchive() {
    return archive;
  }

  public ESConfig.ESCluster getEsCluster() {
    return esCluster;
  }


  /**
   * Errors are swallowed so callers can close without their own try block.
   */
  public void close() {
    try {
      client.close();
    } catch (Exception ignore) {
    }
  }


  public void setupServerConfig() {
    HttpRequest request = new HttpRequest();
    // The filter limits the reply to the auto_create_index entries; a section without one comes
    // back absent, and ServerConfig then sees it as null.
    request.setEndpoint("/_cluster/settings?filter_path=*.action.auto_create_index");
    request.setRequestType(HttpRequest.RequestType.GET);
    try {
      // 设置auto_create_index。
      HttpResponse response = client.doRequest(request);
      if (response.isOk()) {
        ServerConfig serverConfig = JSONUtils.cast(response.getData(), ServerConfig.class);
        // 判断是否需要禁用自动创建
        if (serverConfig.isNeedDisableAutoCreateIndex(schema)) {
          serverConfig.disableAutoCreateIndex(schema);
          request = new HttpRequest();
          // The whole ServerConfig is sent, but null sections are left out by the NON_NULL rule,
          // so only sections that were read or just created are written.
          request.setData(JSONUtils.toString(serverConfig));
          request.setRequestType(HttpRequest.RequestType.PUT);
          request.setEndpoint("/_cluster/settings");
          response = client.doRequest(request);
          if (!response.isOk()) {
            log.warn("ESDataSource setup server config fail, msg: " + response.getMsg(), response.getError());
          }
        }
      } else {
        log.warn("ESDataSource setup server config fail, msg: " + response.getMsg(), response.getError());
      }
    } catch (Exception exception) {
      log.warn("ESDataSource setup server config fail, msg: " + exception.getMessage(), exception);
    }
  }

  public static class ActionConfigDetail {
    @JsonProperty("auto_create_index")
    private String autoCreateIndex;

    public String getAutoCreateIndex() {
      return autoCreateIndex;
    }

    public void setAutoCreateIndex(String autoCreateIndex) {
      this.autoCreateIndex = autoCreateIndex;
    }

    /**
     * Example with prefix "log": "log*" or "+log*" gives true, "-log*" or "false" gives false, and
     * null, empty or unrelated entries such as "x*" give true. Allow entries are tested first, so
     * "+log*,-log*" gives true.
     */
    public boolean isAutoCreateIndex(String prefix) {
      String search = "-" + prefix + "*";
      String[] items = StringUtils.isEmpty(autoCreateIndex) ? new String[0] : autoCreateIndex.split(",");
      Set<String> set = new HashSet<>(Arrays.asList(items));
      if (set.contains(prefix + "*") || set.contains("+" + prefix + "*")) {
        return true;
      } else if (set.contains(search)) {
        // 明确拒绝创建
        return false;
      } else {
        return !set.contains("false");
      }
    }

    /**
     * Changes nothing unless creation is allowed. For prefix "log", "+log*,x*" becomes "-log*" and
     * "x*", joined in HashSet order, so entries may be reordered and duplicates merged.
     */
    public void disableAutoCreateIndex(String prefix) {
      if (isAutoCreateIndex(prefix)) {
        String denyEntry = "-" + prefix + "*";
        String[] items = StringUtils.isEmpty(autoCreateIndex) ? new String[0] : autoCreateIndex.split(",");
        Set<String> newItems = new HashSet<>(items.length + 1);
        newItems.addAll(Arrays.asList(items));
        newItems.add(denyEntry);
        newItems.remove(prefix + "*");
        newItems.remove("+" + prefix + "*");
        autoCreateIndex = String.join(",", newItems);
      }
    }
  }

  public static class ActionConfig {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ActionConfigDetail action;

    public ActionConfigDetail getAction() {
      return action;
    }

    public void setAction(ActionConfigDetail action) {
      this.action = action;
    }
  }

  public static class ServerConfig {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ActionConfig persistent;
    @JsonProperty("transient")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ActionConfig trans;

    public ActionConfig getPersistent() {
      return persistent;
    }

    public void setPersistent(ActionConfig persistent) {
      this.persistent = persistent;
    }

    public ActionConfig getTrans() {
      return trans;
    }

    public void setTrans(ActionConfig trans) {
      this.trans = trans;
    }


    /**
     * With neither section present, or with no persistent value, the result is true; otherwise it
     * is the persistent check ORed with the transient check, if there is one. Example for "log":
     * persistent "-log*" alone gives false, so nothing is written; adding transient "log*" gives
     * true.
     */
    public boolean isNeedDisableAutoCreateIndex(String prefix) {
      boolean autoCreateIndex = trans == null && persistent == null;
      if (trans != null && trans.getAction() != null && trans.getAction().getAutoCreateIndex() != null) {
        autoCreateIndex = trans.getAction().isAutoCreateIndex(prefix);
      }

      if (persistent == null
          || persistent.getAction() == null
          || persistent.getAction().getAutoCreateIndex() == null) {
        autoCreateIndex = true;
      }

      if (persistent != null && persistent.getAction() != null) {
        autoCreateIndex = persistent.getAction().isAutoCreateIndex(prefix) || autoCreateIndex;
      }
      return autoCreateIndex;
    }

    /**
     * Adds the deny entry to the transient value only if one exists, and to the persistent value,
     * creating the persistent section and its action when they are missing.
     */
    public void disableAutoCreateIndex(String prefix) {
      if (trans != null && trans.getAction() != null && trans.getAction().getAutoCreateIndex() != null) {
        trans.getAction().disableAutoCreateIndex(prefix);
      }

      if (persistent == null) {
        persistent = new ActionConfig();
      }

      if (persistent.getAction() == null) {
        persistent.setAction(new ActionConfigDetail());
      }

      persistent.getAction().disableAutoCreateIndex(prefix);
    }
  }
}
