// Stand-in for the platform's ORM cache option scope: a marker, no cache here.
package kd.bos.orm.impl;

public class DataManagerCacheOption implements AutoCloseable {

    public static DataManagerCacheOption create(boolean useCache) {
        return new DataManagerCacheOption();
    }

    @Override
    public void close() {
    }
}
