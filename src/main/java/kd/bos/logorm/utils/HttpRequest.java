/*
 * Collects the parts of an HTTP call through setters (method, endpoint, query parameters, headers,
 * JSON body, timeouts) and turns them into an Elasticsearch low-level client Request in
 * getESRequest. The setters must run before getESRequest, since it reads the fields at call time.
 * toString renders the endpoint, parameters, headers and body as text, using map2String to flatten
 * each map.
 */
package kd.bos.logorm.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;

public class HttpRequest {

  /**
   * 请求方式
   */
  public enum RequestType {
    /**
     * 基础HTTP
     */
    PUT, GET, POST, HEAD
  }

  public enum ContentType {
    JSON;
  }

  private String endpoint;
  private RequestType requestType;
  private ContentType contentType;
  /**
   * 身体
   */
  private String data;
  /**
   * 头部
   */
  private Map<String, String> header;
  /**
   * socket超时时间
   */
  private int socketTimeout = 300;
  /**
   * 新建连接超时
   */
  private int connectTimeoutSeconds = 60;

  /**
   * 参数
   */
  private Map<String, String> params;

  public String getEndpoint() {
    return endpoint;
  }

  public HttpRequest.RequestType getRequestType() {
    return requestType;
  }

  public HttpRequest.ContentType getContentType() {
    return contentType;
  }

  public Map<String, String> getHeader() {
    return header;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public int getConnectTimeoutSeconds() {
    return connectTimeoutSeconds;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public void setRequestType(RequestType requestType) {
    this.requestType = requestType;
  }

  public void setContentType(ContentType contentType) {
    this.contentType = contentType;
  }

  public void setData(String data) {
    this.data = data;
  }

  public void setHeader(Map<String, String> header) {
    this.header = header;
  }

  public void setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
  }

  public void setConnectTimeoutSeconds(int connectTimeoutSeconds) {
    this.connectTimeoutSeconds = connectTimeoutSeconds;
  }

  public Map<String, String> getParams() {
    return params;
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }

  /**
   * Requires requestType to be set, since its enum name (e.g. POST) becomes the HTTP method.
   * Headers and parameters are copied entry by entry, and data is attached as a JSON body.
   */
  public Request getESRequest() throws IOException {
    final Request request = new Request(requestType.name(), endpoint);
    RequestOptions.Builder reqOpsBuilder = RequestOptions.DEFAULT.toBuilder();
    if (header != null) {
      header.forEach(reqOpsBuilder::addHeader);
      // Options are replaced only when headers exist, so a null header map leaves the request's
      // default options in place.
      request.setOptions(reqOpsBuilder);
    }
    if (params != null) {
      params.forEach(request::addParameter);
    }
    request.setJsonEntity(data);
    return request;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    // Each section ends with CRLF, and the body is printed after its own label line.
    builder.append("endpoint:").append(endpoint).append("\r\n");
    // queryParam
    builder.append("queryParam:").append(map2String("&", params)).append("\r\n");
    // headers
    builder.append("headers:").append(map2String(";", header)).append("\r\n");
    // request body
    builder.append("body:\r\n").append(data);
    return builder.toString();
  }

  /**
   * Joins the entries as key=value with the delimiter, in the map's iteration order, so {a=1, b=2}
   * with "&" gives "a=1&b=2". Null and empty maps both yield the text "null".
   */
  private String map2String(String delimiter, Map<String, String> map) {
    if (map == null || map.isEmpty()) {
      return "null";
    }
    final List<String> kvs = new ArrayList<>(map.size());
    map.forEach((k, v) -> kvs.add(k + "=" + v));
    return String.join(delimiter, kvs);
  }

  public String getData() {
    return data;
  }
}
