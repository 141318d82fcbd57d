// Stand-in for the platform's config center: values in system properties, observers told on each change.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {

    public interface Observer {
        void onChange(String value);
    }

    private static final Map<String, List<Observer>> OBSERVERS = new ConcurrentHashMap<>();

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /** Null removes the key. */
    public static void setString(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        OBSERVERS.getOrDefault(key, new CopyOnWriteArrayList<>()).forEach(o -> o.onChange(value));
    }

    public static String observeString(String key, String defaultValue, Observer observer) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
        return getString(key, defaultValue);
    }
}
