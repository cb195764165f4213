/*
 * Queues callables and later calls them one after another on the calling thread. The pool value is
 * used only to name the pool in wrapped errors.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.exception.KDBizException;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;

/** Work queued while a report opens and run together before it is shown (in queue order, on the request's thread). */
public class ReportMultiThreadService {
    private final EmrThreadPoolDefEnum pool;
    private final List<Callable<Object>> futureList = new ArrayList<>();

    public ReportMultiThreadService(EmrThreadPoolDefEnum pool) {
        this.pool = pool;
    }

    /**
     * The cast only widens the element type. The results of call are thrown away, so nothing ever
     * reads them as a specific type.
     */
    @SuppressWarnings("unchecked")
    public void addFuture(Callable<?> task) {
        futureList.add((Callable<Object>) task);
    }

    public List<Callable<Object>> getFutureList() {
        return futureList;
    }

    /** Runs the queued work and waits for all of it; the first failure is thrown. */
    public void execute4Wait() {
        // The queue is copied and emptied before anything runs. Work added during the run waits
        // for the next call, and a failure does not leave old work queued.
        List<Callable<Object>> tasks = new ArrayList<>(futureList);
        futureList.clear();
        for (Callable<Object> t : tasks) {
            try {
                t.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new KDBizException(pool.getPoolName() + ": " + e.getMessage());
            }
        }
    }
}
