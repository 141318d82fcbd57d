/*
 * Unchecked exception that carries only a message and no cause.
 */
package kd.bos.logorm.exception.es;

/**
 * LogORM不存在该索引自定义异常，信息统一处理
 */
public class BatchSaveIndexNotFoundException extends RuntimeException {
    public BatchSaveIndexNotFoundException(String message) {
        super(message);
    }
}
