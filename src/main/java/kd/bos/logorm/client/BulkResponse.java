package kd.bos.logorm.client;

import java.util.List;

/**
 * The id of each row, 0 when the row failed. The errors are logged by the action, and the per-row
 * results (1 or 0) say the same as the ids, so neither is kept.
 */
public class BulkResponse implements CompletionResponse {

    private final long[] ids;

    public BulkResponse(List<String> errors, int[] results, long[] ids) {
        this.ids = ids;
    }

    public long[] getIds() {
        return ids;
    }
}
