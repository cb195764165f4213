// Stand-in for the host platform (kd.bos): a DataSet over rows held in memory.
package kd.bos.algo.dataset.streamsource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.env.Environment;

public class CollectionDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();
    private int pos;

    public CollectionDataSet(Environment env, Collection<Object[]> values, RowMeta meta) {
        this.meta = meta;
        for (Object[] v : values) {
            rows.add(new AbstractRow(meta, v));
        }
    }

    private CollectionDataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows.addAll(rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return rows.get(pos++);
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet limit(int start, int length) {
        List<Row> rest = rows.subList(Math.min(pos + start, rows.size()), Math.min(pos + start + length, rows.size()));
        return new CollectionDataSet(meta, rest);
    }

    public CachedDataSet cache(CacheHint hint) {
        List<Row> kept = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        String[] id = new String[1];
        CachedDataSet c = new CachedDataSet() {
            public String getCacheId() {
                return id[0];
            }

            public RowMeta getRowMeta() {
                return meta;
            }

            public int getRowCount() {
                return kept.size();
            }

            public List<Row> getList(int start, int length) {
                return new ArrayList<>(kept.subList(Math.min(start, kept.size()), Math.min(start + length, kept.size())));
            }
        };
        id[0] = Algo.putCacheDataSet(c);
        return c;
    }

    public void close() {
        pos = rows.size();
    }
}
