package kd.bos.logorm.exception.es;

/**
 * Elasticsearch answered that the mapping type does not exist.
 */
public class TypeMissingException extends RuntimeException {

    public TypeMissingException(String message, Throwable cause) {
        super(message, cause);
    }
}
