/*
 * Holds how many rows a delete-by-query call removed, as DeleteAction parses it.
 */
package kd.bos.logorm.client;

public class DeleteByQueryResponse implements CompletionResponse {

    private final int deleted;

    public DeleteByQueryResponse(int deleted) {
        this.deleted = deleted;
    }

    public int getDeleted() {
        return deleted;
    }
}
