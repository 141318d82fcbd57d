/*
 * Minimal client contract: send one HttpRequest, receive an HttpResponse, then close.
 */
package kd.bos.logorm.datasource.es;

import java.io.IOException;

import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.HttpResponse;

public interface ESRestClient extends AutoCloseable {

  HttpResponse doRequest(HttpRequest request);

  @Override
  void close() throws IOException;
}
