// Stand-in for the platform's transaction scope handle: a marker, no transaction manager here.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
