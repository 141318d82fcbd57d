package kd.bos.logorm.exception;

/**
 * A caller's mistake rather than a failure; it surfaces with the logormWarn code.
 */
public class LogORMWarnException extends LogORMException {

    public LogORMWarnException(String message) {
        super(message);
    }
}
