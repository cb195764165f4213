// Stand-in for the host platform (kd.bos): how long a cached DataSet is kept.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private long timeoutMillis = 3600000L;

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        timeoutMillis = unit.toMillis(timeout);
    }

    public long getTimeout() {
        return timeoutMillis;
    }
}
