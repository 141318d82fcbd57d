// Stand-in for the platform's archive route: the current thread's route map, e.g. log -> g1$k1, set by the caller.
package kd.bos.db.archive;

import java.util.Map;

public class ArchiveRoute {

    private static final ThreadLocal<ArchiveRoute> CURRENT = new ThreadLocal<>();

    private final Map<String, String> routes;

    public ArchiveRoute(Map<String, String> routes) {
        this.routes = routes;
    }

    /** Null clears the route. */
    public static void set(ArchiveRoute route) {
        CURRENT.set(route);
    }

    /** Null when the thread has no archive route. */
    public static ArchiveRoute get() {
        return CURRENT.get();
    }

    public static String getMapRoute(String key) {
        ArchiveRoute route = get();
        return route == null ? null : route.routes.get(key);
    }
}
