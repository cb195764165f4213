/*
 * Keeps per-progress counters in a static concurrent map shared by all threads of the JVM; each
 * write replaces the whole pair.
 */
package kd.epm.emr.business.allinone.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.util.Pair;

/** Live counts of a running merge: finished single organisations and finished merge nodes; (-1, -1) when the run is not in the cache. */
public class ProgressCacheHelper {
    private static final Map<Long, Pair<Integer, Integer>> PROCESS = new ConcurrentHashMap<>();

    private ProgressCacheHelper() {
    }

    public static Pair<Integer, Integer> getProcess(Long progressId) {
        // ConcurrentHashMap rejects null keys, hence the explicit null check here; setProcess and
        // remove throw if given null.
        Pair<Integer, Integer> p = progressId == null ? null : PROCESS.get(progressId);
        return p == null ? Pair.onePair(-1, -1) : p;
    }

    public static void setProcess(Long progressId, int leafFinished, int subFinished) {
        PROCESS.put(progressId, Pair.onePair(leafFinished, subFinished));
    }

    public static void remove(Long progressId) {
        PROCESS.remove(progressId);
    }
}
