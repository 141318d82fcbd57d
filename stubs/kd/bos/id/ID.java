// Stand-in for the platform's id generator: unique positive long ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
