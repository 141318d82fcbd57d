package kd.bos.logorm.client;

/**
 * Result of one storage call.
 */
public interface CompletionResponse {
}
