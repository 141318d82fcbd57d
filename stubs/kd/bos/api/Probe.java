// Stand-in for the platform's tracing probe: does nothing.
package kd.bos.api;

public class Probe {

    public static void touch(String name) {
    }
}
