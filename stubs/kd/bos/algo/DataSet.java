// Stand-in for the platform's DataSet: iterates rows; close() tells each listener once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, AutoCloseable {

    public interface Listener {
        void afterClosed();
    }

    private final Iterator<Object[]> rows;
    private final RowMeta rowMeta;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean closed;

    DataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean hasNext() {
        return !closed && rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.next());
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            listeners.forEach(Listener::afterClosed);
        }
    }
}
