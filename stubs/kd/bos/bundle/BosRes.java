// Stand-in for the platform's resource bundle: formats the default text with the arguments.
package kd.bos.bundle;

import java.text.MessageFormat;

public class BosRes {

    public static String get(String project, String key, String defaultText, Object... args) {
        return MessageFormat.format(defaultText, args);
    }
}
