package kd.bos.logorm.impl;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Binds a LogORMContext to the current thread from construction until close(); scopes nest.
 */
public class LogORMContextAutoCloseable implements AutoCloseable {

    private static final ThreadLocal<Deque<LogORMContextAutoCloseable>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private final LogORMContext context;

    public LogORMContextAutoCloseable(LogORMContext context) {
        this.context = context;
        SCOPES.get().push(this);
    }

    /**
     * The innermost open scope of this thread, or null.
     */
    public static LogORMContextAutoCloseable get() {
        return SCOPES.get().peek();
    }

    public LogORMContext getContext() {
        return context;
    }

    @Override
    public void close() {
        SCOPES.get().remove(this);
    }
}
