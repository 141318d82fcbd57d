// Stand-in for the platform's logger, over slf4j; warn with arguments takes %s placeholders.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String format, Object... args) {
        logger.warn(String.format(format, args));
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable error) {
        logger.error(message, error);
    }
}
