/*
 * Central place to build LogORMException and LogORMWarnException, optionally formatting the
 * message with String.format and appending the tenant and account of the request context bound at
 * the time of the call.
 */
package kd.bos.logorm.exception;

import kd.bos.db.RequestContextInfo;

/**
 * Builds LogORM exceptions; the *WithContext forms append the current tenant#account.
 */
public class LogORMExceptionFactory {

    private LogORMExceptionFactory() {
    }

    public static LogORMException create(String message) {
        return new LogORMException(message);
    }

    public static LogORMException create(String message, Throwable cause) {
        return new LogORMException(message, cause);
    }

    /**
     * The message is a String.format pattern with %s placeholders.
     */
    public static LogORMException create(String format, Object... args) {
        // A call with one Throwable argument binds to the (String, Throwable) overload instead,
        // because Java prefers a match without varargs; a pattern whose placeholders do not fit
        // the arguments makes String.format throw before any exception is built.
        return new LogORMException(String.format(format, args));
    }

    public static LogORMException createWithContext(String message) {
        return new LogORMException(withContext(message));
    }

    public static LogORMException createWithContext(String message, Throwable cause) {
        return new LogORMException(withContext(message), cause);
    }

    public static LogORMException createWithContext(String format, Object... args) {
        return new LogORMException(withContext(String.format(format, args)));
    }

    public static LogORMWarnException createWarn(String message) {
        return new LogORMWarnException(message);
    }

    private static String withContext(String message) {
        // With no request context the message is kept as is; otherwise boom under tenant t1 and
        // account a1 becomes boom rc:t1#a1.
        RequestContextInfo rc = RequestContextInfo.get();
        return rc == null ? message : String.format("%s rc:%s#%s", message, rc.getTenantId(), rc.getAccountId());
    }
}
