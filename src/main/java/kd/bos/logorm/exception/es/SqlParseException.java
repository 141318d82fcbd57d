package kd.bos.logorm.exception.es;

/**
 * Elasticsearch SQL could not parse the statement.
 */
public class SqlParseException extends RuntimeException {

    public SqlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
