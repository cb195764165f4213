/*
 * Keeps the lock type found for each (year, period, organisation) triple, keyed by the three ids
 * joined with "|". A triple with no entry reads as type 0, which means unlocked.
 */
package kd.epm.emr.business.datalock;

import java.util.HashMap;
import java.util.Map;

/** The lock types found for (year, period, organisation); a type with bit 0 set means locked. */
public class DataLockResult {

    private final Map<String, Integer> lockTypes = new HashMap<>();

    /**
     * A duplicate triple keeps the higher type. Putting 0 and then 1 for (10, 3, 7) leaves 1 under
     * "10|3|7".
     */
    public void put(long yearId, long periodId, long entityId, int lockType) {
        lockTypes.merge(key(yearId, periodId, entityId), lockType, Math::max);
    }

    public int getLockType(long yearId, long periodId, long entityId) {
        return lockTypes.getOrDefault(key(yearId, periodId, entityId), 0);
    }

    /** True when the organisation is locked in that year and period. */
    public boolean check(Long yearId, Long periodId, Long entityId) {
        // Only bit 0 counts: type 3 is locked and type 2 is not.
        return (getLockType(yearId, periodId, entityId) & 1) == 1;
    }

    private static String key(long yearId, long periodId, long entityId) {
        return yearId + "|" + periodId + "|" + entityId;
    }
}
