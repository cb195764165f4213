/*
 * Takes, probes and releases named distributed locks for report pages, each name made from a fixed
 * prefix plus the page key. Handles taken here stay in a static concurrent map until they are
 * released, so release and the "held" check only see locks taken in this process. Callers probe
 * with a try method, take the lock with a lock method, and later call the matching unLock method
 * to close the handle.
 */
package kd.epm.emr.business.report.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dlock.DLock;

/**
 * Locks of a report page, keyed by its page id: the open-report lock is held while the page loads or
 * switches its report, the save lock while it saves. Both are distributed locks of the host; the handles
 * taken here are kept until the page releases them.
 */
public class EmrDLockUtil {
    private static final String OPEN_REPORT = "emr/openreport/";
    private static final String OPEN_REPORT_SAVE = "emr/openreport/save/";
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private EmrDLockUtil() {
    }

    private static void lock(String name) {
        // computeIfAbsent makes the take atomic per name within this process. A name that is
        // already held returns without locking again, and a busy lock is closed and throws, so
        // nothing is stored.
        HELD.computeIfAbsent(name, n -> {
            DLock lock = DLock.create(n);
            if (!lock.tryLock(0)) {
                lock.close();
                throw new IllegalStateException("lock busy: " + n);
            }
            return lock;
        });
    }

    private static void unlock(String name) {
        DLock lock = HELD.remove(name);
        if (lock != null) {
            lock.close();
        }
    }

    /** True when nobody holds the lock, so the page may take it. */
    private static boolean tryLock(String name) {
        if (HELD.containsKey(name)) {
            return false;
        }
        // The probe handle is closed as the try block ends, so a true result only says the lock
        // was free at that moment.
        try (DLock probe = DLock.create(name)) {
            return probe.tryLock(0);
        }
    }

    public static void lockOpenReport(String key) {
        lock(OPEN_REPORT + key);
    }

    public static boolean tryOpenReport(String key) {
        return tryLock(OPEN_REPORT + key);
    }

    public static void unLockOpenReport(String key) {
        unlock(OPEN_REPORT + key);
    }

    /** True when this page holds its open-report lock, which it may then release. */
    public static boolean canUnlockOpenReport(String key) {
        return HELD.containsKey(OPEN_REPORT + key);
    }

    public static void lockOpenReportWhenSave(String key) {
        lock(OPEN_REPORT_SAVE + key);
    }

    public static boolean tryOpenReportWhenSave(String key) {
        return tryLock(OPEN_REPORT_SAVE + key);
    }

    public static void unLockOpenReportWhenSave(String key) {
        unlock(OPEN_REPORT_SAVE + key);
    }
}
