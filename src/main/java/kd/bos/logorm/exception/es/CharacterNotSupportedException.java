package kd.bos.logorm.exception.es;

/**
 * Elasticsearch SQL refused a character in a LIKE pattern.
 */
public class CharacterNotSupportedException extends RuntimeException {

    public CharacterNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
