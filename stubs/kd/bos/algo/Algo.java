// Stand-in for the platform's Algo engine: makes a DataSet over an iterator of rows.
package kd.bos.algo;

import java.util.Iterator;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rows, rowMeta);
    }
}
