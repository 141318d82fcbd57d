/*
 * Value object for one HTTP exchange: an ok flag, a message, any exception, the body text, the
 * headers, the status line and the host that was called, all set once through the constructor.
 */
package kd.bos.logorm.utils;

import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.StatusLine;

/**
 * Result of one HTTP call: ok only for status 200; a failed call carries its exception.
 */
public class HttpResponse {

  private final boolean ok;
  private final String msg;
  private final Exception error;
  private final String data;
  private final Map<String, String> header;
  private final StatusLine statusLine;
  private final HttpHost host;

  /**
   * Every argument is stored as given, with no null checks or copies, so data, header and
   * statusLine may be null, as for a call that failed.
   */
  public HttpResponse(boolean ok, String msg, Exception error, String data, Map<String, String> header,
      StatusLine statusLine, HttpHost host) {
    this.ok = ok;
    this.msg = msg;
    this.error = error;
    this.data = data;
    this.header = header;
    this.statusLine = statusLine;
    this.host = host;
  }

  public boolean isOk() {
    return ok;
  }

  public String getMsg() {
    return msg;
  }

  public Exception getError() {
    return error;
  }

  public String getData() {
    return data;
  }

  public StatusLine getStatusLine() {
    return statusLine;
  }

  public HttpHost getHost() {
    return host;
  }
}
