// Stand-in for the host platform (kd.bos): the data-set engine; keeps cached data sets in memory.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;

public class Algo implements Environment {
    private static final Map<String, CachedDataSet> CACHED = new ConcurrentHashMap<>();
    private final String key;

    protected Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public String getKey() {
        return key;
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        java.util.List<Object[]> l = new java.util.ArrayList<>();
        rows.forEachRemaining(l::add);
        return new CollectionDataSet(this, l, meta);
    }

    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta meta) {
        return createDataSet(rows.iterator(), meta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet c = CACHED.get(cacheId);
        if (c == null) {
            throw new AlgoException("cached data set not found: " + cacheId);
        }
        return c;
    }

    /** Keeps a cached data set under a new id. */
    public static String putCacheDataSet(CachedDataSet c) {
        String id = UUID.randomUUID().toString();
        CACHED.put(id, c);
        return id;
    }
}
