// Stand-in for the host platform (kd.bos): a DataSet kept in memory under a cache id.
package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {
    String getCacheId();

    RowMeta getRowMeta();

    int getRowCount();

    /** Rows from start, at most length of them. */
    List<Row> getList(int start, int length);
}
