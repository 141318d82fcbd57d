/*
 * Streams Elasticsearch query rows as Object arrays, decoding column i of each JSON row array with
 * codecs[i]. When the current batch runs out and a cursor key exists, hasNext fetches the next
 * page with CursorAction and replaces both the key and the row iterator. CursorCloser sends
 * CloseCursorAction at most once, either when the DataSet built by toDataSet closes or when it is
 * closed directly.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.logorm.client.RowContainer;
import kd.bos.logorm.codec.Codec;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.request.RequestContext;

public class ESRowContainer implements RowContainer{
	
	private final RequestContext context;
	private final Codec<?> codecs[];
	private final String tenantId;
	private final String accountId;
	private final Calendar calendar;
	/**
	 * Null means the server has no further pages, so iteration ends when the rows run out.
	 */
	private String cursorKey;
	private Iterator<JsonNode> rows;
	private final ESDataSource ds;
	private final CursorCloser cursorCloser;

	public ESRowContainer(final RequestContext context, final ESDataSource ds, final Codec<?>[] codecs, final String tenantId,
			final String accountId, final String cursorKey, final Iterator<JsonNode> rows) {
		super();
		this.context = context;
		this.codecs = codecs;
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.cursorKey = cursorKey;
		this.rows = rows;
		// The calendar uses the request's time zone and is handed to every codec, so date values
		// decode in that zone.
		this.calendar = Calendar.getInstance(context.getTimeZone());
		this.ds = ds;
		this.cursorCloser = new CursorCloser(this);
	}
	
	protected ESQueryCompletionResponse fetch() {
		return new CursorAction(context, ds, tenantId, accountId, cursorKey).execute();
	}

	@Override
	public boolean hasNext() {
		if(this.rows.hasNext()) {
			return true;
		}
		if(cursorKey == null) {
			return false;
		}
		try {
			ESQueryCompletionResponse response = fetch();
			if(response == null || response.getRowResult()==null) {
				return false;
			}
			ESRowContainer rowContainer = response.getRowResult();
			// The new page's cursor replaces the old one; an empty page ends iteration even if it
			// still carries a cursor key.
			this.cursorKey = rowContainer.cursorKey;
			this.rows = rowContainer.rows;
			return this.rows.hasNext();
		}catch(Exception e) {
			throw LogORMExceptionFactory.create("Use cursor to fetch data fail," + e.getMessage(), e);
		}
	}

	@Override
	public Object[] next() {
		// Calling hasNext here means next() can itself trigger a page fetch.
		if(!hasNext()) {
			throw LogORMExceptionFactory.create("Don't have more rows,please call hasNext before next.");
		}
		Iterator<JsonNode> jsonRow = rows.next().elements();
		// The row always has codecs.length slots; if the JSON row has fewer elements, the trailing
		// slots stay null.
		Object[] row = new Object[codecs.length];
		int i = 0;
		while(jsonRow.hasNext()) {
			JsonNode node = jsonRow.next();
			row[i] = codecs[i].decode(node, calendar);
			i++;
		}
		return row;
	}

	public DataSet toDataSet(final String algoKey, final RowMeta meta) {
		DataSet ds = Algo.create(algoKey).createDataSet(this, meta);
		// Registering the closer lets closing the DataSet release the server cursor.
		ds.addListener(this.cursorCloser);
		return ds;
	}
	
	protected CursorCloser getCursorCloser() {
		return cursorCloser;
	}
	
	public static class CursorCloser implements AutoCloseable, DataSet.Listener {
		private final ESRowContainer container;
		private final AtomicBoolean closed = new AtomicBoolean(false);
		public CursorCloser(ESRowContainer container) {
			super();
			this.container = container;
		}
		
		@Override
		public void close() {
			// compareAndSet makes only the first close attempt send the request, and it uses
			// whichever cursor key the container holds at that moment; failures are swallowed so
			// closing never throws.
			if(closed.compareAndSet(false, true) && container.cursorKey != null) {
				CloseCursorAction action = new CloseCursorAction(container.context, container.ds, container.tenantId, container.accountId, container.cursorKey);
				try {
					action.execute();
				}catch (Exception e) {
					//ignore
				}
			}
		}

		public void afterClosed() {
			close();
		}
		
		protected boolean isClosed() {
			return closed.get();
		}

	}

}
