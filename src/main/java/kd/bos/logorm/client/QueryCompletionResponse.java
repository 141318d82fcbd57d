/*
 * Wraps the DataSet of a query; QueryAction builds it from the rows left after skipping.
 */
package kd.bos.logorm.client;

import kd.bos.algo.DataSet;

public class QueryCompletionResponse implements CompletionResponse {

    private final DataSet dataSet;

    public QueryCompletionResponse(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
