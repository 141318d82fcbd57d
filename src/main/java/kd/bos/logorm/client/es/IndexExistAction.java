/*
 * Checks whether the index slice for a table and date exists by requesting its mapping: a HEAD on
 * "/slice/_mapping/_doc" for version 6 and below, otherwise a GET on "/slice/_mapping". Any non-OK
 * status makes ESAction.execute throw, so a normal return means the slice exists.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;

import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

public class IndexExistAction extends ESAction<CompletionResponse> {

	private final String sliceTableName;
	
	public IndexExistAction(final RequestContext context, final ESDataSource ds, final String tenantId, final String accountId, final String tableName, final Date date) {
		super(context, ds, tenantId, accountId);
		// The slice name is resolved once, after super() has set the schema and context it needs.
		this.sliceTableName = getIndexSliceName(tableName, date);
	}

	@Override
	protected HttpRequest build() {
		String uri = '/' + this.sliceTableName + "/_mapping";
		HttpRequest.RequestType requestType;
		if (getESVersion() <= 6) {
		    uri = uri + "/_doc";
            requestType = HttpRequest.RequestType.HEAD;
        } else {
            requestType = HttpRequest.RequestType.GET;
        }
		return createRequest(uri, null, requestType);
	}

	@Override
	protected CompletionResponse parse(String result) throws JsonProcessingException {
		// The body is ignored because only the status decides the outcome.
		return new CompletionResponse() {
		};
	}
	
	public String getSliceTableName() {
		return sliceTableName;
	}

}
