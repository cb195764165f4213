// Stand-in for the host platform (kd.bos): a forward-only set of rows.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** Rows from start, at most length of them. */
    DataSet limit(int start, int length);

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
