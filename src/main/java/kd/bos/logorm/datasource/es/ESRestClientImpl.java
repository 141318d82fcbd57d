/*
 * Adapts an Elasticsearch low-level RestClient to ESRestClient. doRequest sends one request and
 * turns the outcome (success, a non-200 status or an I/O failure) into an HttpResponse instead of
 * throwing, and close releases the wrapped client.
 */
package kd.bos.logorm.datasource.es;

import java.io.IOException;

import kd.bos.api.Probe;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.HttpResponse;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class ESRestClientImpl implements ESRestClient {

    private final RestClient client;

    public ESRestClientImpl(RestClient client) {
        this.client = client;
    }

    /**
     * 发送http请求
     *
     * @param request 请求参数
     * @return response结果，当失败时不抛出异常，将异常捕获返回异常信息
     */
    @Override
    public HttpResponse doRequest(HttpRequest request) {
        try {
            Probe.touch("http");
            Response esResponse = client.performRequest(request.getESRequest());
            String rspString = null;
            HttpEntity httpEntity = esResponse.getEntity();
            if (httpEntity != null) {
                // The body is read before the status check so that a failed response still carries
                // it; a response with no entity leaves it null.
                rspString = EntityUtils.toString(httpEntity);
            }
            // Only exactly 200 counts as success; 201 or 204, for example, give success false with
            // a message such as "fail,status code: 201".
            if (esResponse.getStatusLine().getStatusCode() == 200) {
                return new HttpResponse(true, "success", null, rspString, null,
                        esResponse.getStatusLine(), esResponse.getHost());
            } else {
                return new HttpResponse(false, "fail,status code: " +
                        esResponse.getStatusLine().getStatusCode(), null, rspString, null,
                        esResponse.getStatusLine(), esResponse.getHost());
            }
        } catch (IOException | IllegalStateException e) {
            // On an I/O or state error the exception supplies both the message and the cause, with
            // no body, status line or host.
            return new HttpResponse(false, e.getMessage(), e, null, null,
                    null, null);
        }
    }

    /**
     * 关闭客户端
     *
     * @throws IOException IOException
     */
    @Override
    public void close() throws IOException {
        client.close();
    }
}
