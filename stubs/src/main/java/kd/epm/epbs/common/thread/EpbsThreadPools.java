// Stand-in for the maker's base-service module (kd.epm.epbs.common): a shared pool for background work.
package kd.epm.epbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class EpbsThreadPools {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "epbs-common");
        t.setDaemon(true);
        return t;
    });

    public static Future<?> commonExecute(Runnable task) {
        return POOL.submit(task);
    }
}
