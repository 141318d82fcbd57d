package kd.bos.logorm.exception;

/**
 * LogORM error; LogORMStandardImpl turns it into a KDException with the logorm code.
 */
public class LogORMException extends RuntimeException {

    public LogORMException(String message) {
        super(message);
    }

    public LogORMException(String message, Throwable cause) {
        super(message, cause);
    }
}
