/*
 * Runs one Elasticsearch HTTP call as a template: a subclass supplies the request through build()
 * and turns the response body into a typed result through parse(). execute() sends the request
 * through the data source's client and maps known server error messages to specific exceptions. It
 * can also write a timing and request log, controlled by LogORMConfig flags, with request and
 * response bodies replaced by a placeholder. The index-name helpers pass the schema, table and
 * date to the slice strategy named in the request context.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.client.es.optimization.DateInterval;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.datasource.es.RestClientFactory;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.exception.es.CharacterNotSupportedException;
import kd.bos.logorm.exception.es.IndexNotFoundException;
import kd.bos.logorm.exception.es.SqlParseException;
import kd.bos.logorm.exception.es.TypeMissingException;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.HttpResponse;
import kd.bos.logorm.utils.ObjectMapperUtils;

public abstract class ESAction<T extends CompletionResponse> {
	
	protected static final Log log = LogFactory.getLog("LogORM");
	
	protected static final ObjectMapper OBJECT_MAPPER = ObjectMapperUtils.getMapper(false);

	protected final RequestContext context;
	
	protected final String tenantId;
	
	protected final String accountId;
	
	/**
	 * Read from the data source once in the constructor and used as the prefix the slice strategy
	 * builds index names from.
	 */
	protected String schema;

	protected ESDataSource ds;

	protected ESAction(final RequestContext context, final ESDataSource ds, final String tenantId, final String accountId) {
		super();
		this.context = context;
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.ds = ds;
		// The data source must be non-null here; reassigning ds later does not refresh schema.
		this.schema = this.ds.getSchema();
	}

	/**
	 * A null content type skips the setter, which suits bodiless GET and HEAD requests.
	 */
	protected final HttpRequest createRequest(String endpoint, HttpRequest.ContentType contentType, HttpRequest.RequestType requestType) {
		HttpRequest request = new HttpRequest();
		if (contentType != null) {
			request.setContentType(contentType);
		}
		request.setRequestType(requestType);
		request.setEndpoint(endpoint);
		return request;
	}
	
	/**
	 * Subclasses branch on this major version: 6 and below use typed "_doc" mapping URLs, later
	 * versions use typeless ones.
	 */
	protected final int getESVersion() {
	    return this.ds.getEsCluster().getVersion();
	}

	/**
	 * build() runs first, then the request is sent, the status checked and the body parsed; the
	 * finally block logs both success and failure.
	 */
	public final T execute() {
		HttpRequest request = build();
		StringBuilder requestLog = new StringBuilder(1024);
		long start = System.currentTimeMillis();
		boolean logElasticRequest = LogORMConfig.isLogElasticRequest();
		if(logElasticRequest && LogORMConfig.isLogElasticRequestHost()) {
			// Only a "host:" placeholder is written now, because the host is known only from the
			// response.
			requestLog.append("host:").append('\n');
		}
		if(logElasticRequest) {
			requestLog.append(request.getRequestType()).append(' ').append(request.getEndpoint());
			requestLog.append('\n');
		}
		
		
		if(logElasticRequest && LogORMConfig.isLogElasticRequestRequestBody()) {
			requestLog.append("body:\n").append(">>>Security!!! The parameters have been hidden<<<").append('\n');
		}

		// The call sits outside the try, so an exception thrown by doRequest skips the cost log.
		HttpResponse rsp = ds.getClient().doRequest(request);
		T response;
		try {
			if(logElasticRequest && LogORMConfig.isLogElasticRequestHost()) {
				// Inserting at offset 5, the length of "host:", puts the host before the newline,
				// so "host:\n" becomes "host:<host>\n".
				requestLog.insert("host:".length(), rsp.getHost());
			}
			if(logElasticRequest && rsp.getStatusLine() != null) {
				requestLog.append(rsp.getStatusLine().toString()).append("\n");
			}
			if(logElasticRequest && LogORMConfig.isLogElasticRequestResponseBody()) {
				requestLog.append("body:\n").append(">>>Security!!! The parameters have been hidden<<<").append('\n');
			}
			if (!rsp.isOk()) {
				// An empty default lets the contains checks below run when the response carries no
				// error object, or one without a message.
				String errorMsg = "";
				if(rsp.getError() != null && rsp.getError().getMessage() != null) {
					errorMsg = rsp.getError().getMessage();
				}
				log.error("RequestElasticError:" + errorMsg + "\n" + request.toString());
				// The checks run in order and the first substring match decides the exception
				// type.
				if(errorMsg.contains("no such index")) {
					throw new IndexNotFoundException(errorMsg, rsp.getError());
				}
				if(errorMsg.contains("Unknown index")) {
					throw new IndexNotFoundException(errorMsg, rsp.getError());
				}
				if(errorMsg.contains("type_missing_exception")) {
					throw new TypeMissingException(errorMsg, rsp.getError());
				}
				if(errorMsg.contains("Invalid char [*] found")) {
					throw new CharacterNotSupportedException(errorMsg, rsp.getError());
				}
				if(errorMsg.contains("input_mismatch_exception")) {
					throw new SqlParseException(errorMsg, rsp.getError());
				}
				// A stopped I/O reactor invalidates the data source cached for this tenant and
				// account so the next call builds a new client, and the message asks the caller to
				// retry.
				if(rsp.getError() instanceof IllegalStateException) {
					if(errorMsg.contains("Request cannot be executed; I/O reactor status: STOPPED")) {
						RestClientFactory.invalidDataSource(tenantId, accountId);
						errorMsg = errorMsg + ";please retry again.";
					}
				}
				
				// Any error that matched none of the checks above ends here as a generic exception
				// that keeps the original cause.
				throw LogORMExceptionFactory.create("Execute error," + errorMsg, rsp.getError());
			}
			try {
				response = parse(rsp.getData());
			} catch (JsonProcessingException e) {
				throw LogORMExceptionFactory.create("Parse result error," + e.getMessage(), e);
			}
		} finally {
			// The cost goes at the front of the log, so timing comes first even though it is
			// measured last.
			String cost = String.format("#cost:%dms\n", (System.currentTimeMillis() - start));
			requestLog.insert(0, cost);
			if(LogORMConfig.isLogElasticRequest()) {
				log.info(requestLog.toString());
			}
		}

		return response;
	}
	
	/**
	 * Indented output is the default.
	 */
	protected String object2Json(Object object) {
		return object2Json(object, true);
	}
	
	protected String object2Json(Object object, boolean indent) {
		try {
			return ObjectMapperUtils.getMapper(indent).writeValueAsString(object);
		} catch (IOException e) {
			throw LogORMExceptionFactory.create("Serialize param to json fail," + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the strategy's "all" index name for the table and date, while getIndexSliceName
	 * returns the name of the single slice.
	 */
	protected String getIndexAllName(String table, Date date) {
		date = getUtilDate(date);
		IndexSliceStrategy indexSliceStrategy = IndexSliceStrategy.of(context.getSliceStrategy());
		return indexSliceStrategy.getIndexAllName(schema, table, date);
	}
	
	protected String getIndexSliceName(String table, Date date) {
		date = getUtilDate(date);
		IndexSliceStrategy indexSliceStrategy = IndexSliceStrategy.of(context.getSliceStrategy());
		return indexSliceStrategy.getIndexSliceName(schema, table, date);
	}
	
	protected String getIndexAllName(String table, Date startDate, DateInterval interval) {
		startDate = getUtilDate(startDate);
		IndexSliceStrategy indexSliceStrategy = IndexSliceStrategy.of(context.getSliceStrategy());
		return indexSliceStrategy.getIndexAllName(schema, table, startDate, interval);
	}
	
	/**
	 * A java.sql.Date becomes a java.util.Date with the same milliseconds before it reaches the
	 * strategy; other values, null included, pass through unchanged.
	 */
	private Date getUtilDate(Date date) {
		if (date instanceof java.sql.Date) {
			date = new Date(date.getTime());
		}
		return date;
	}

	protected abstract HttpRequest build();
	
	protected abstract T parse(String result) throws JsonProcessingException;

}
