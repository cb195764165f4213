/*
 * Keeps abort flags in a static concurrent set shared across threads; a flag stays until it is
 * cleared for that id.
 */
package kd.epm.emr.business.allinone.thread;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Abort flags of running merge processes: a running merge stops at its next organisation once its progress id is flagged. */
public class AbortThreadHelper {
    private static final Set<Long> ABORTED = ConcurrentHashMap.newKeySet();

    private AbortThreadHelper() {
    }

    public static void setMergerProcessAbortFlag(Collection<Long> progressIds) {
        ABORTED.addAll(progressIds);
    }

    public static boolean isAbort(Long progressId) {
        // A null id throws, because the concurrent key set rejects null.
        return ABORTED.contains(progressId);
    }

    public static void clear(Long progressId) {
        // Without this call the id stays flagged for the life of the JVM.
        ABORTED.remove(progressId);
    }
}
