package kd.bos.logorm.client;

import java.util.List;

/**
 * The errors are logged by the action and not kept. Per row: 1 and the id when it was written, 0 and 0 when it failed.
 */
public class BulkResponse implements CompletionResponse {

    private final int[] results;
    private final long[] ids;

    public BulkResponse(List<String> errors, int[] results, long[] ids) {
        this.results = results;
        this.ids = ids;
    }

    public int[] getResults() {
        return results;
    }

    public long[] getIds() {
        return ids;
    }
}
