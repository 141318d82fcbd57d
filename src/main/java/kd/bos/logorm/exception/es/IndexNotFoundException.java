package kd.bos.logorm.exception.es;

/**
 * Elasticsearch answered that the index does not exist.
 */
public class IndexNotFoundException extends RuntimeException {

    public IndexNotFoundException(String message) {
        super(message);
    }

    public IndexNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
