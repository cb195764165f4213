/*
 * Implements the locker over the data mutex. Listing is not supported, so it always returns an
 * empty map, and release goes lock by lock through MutexServiceHelper.
 */
package kd.epm.emr.business.adjust.lock;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.MutexServiceHelper;

/** The data-mutex locker: the edit locks the pages take on one row at a time. */
public class AdjustDBOperLocker implements IOperLocker {
    @Override
    public Map<String, EmrMutexLockDataInfo> getAllLockInfos(String entityKey) {
        // The data mutex cannot be listed as a whole; its locks are read one row at a time.
        return new LinkedHashMap<>();
    }

    @Override
    public void batchRelease(List<Map<String, Object>> lockers) {
        for (Map<String, Object> lock : lockers) {
            // Reads the keys dataObjId, entityKey and operationKey from each map. String.valueOf
            // turns a missing key into the text "null", which is then passed on as it is.
            MutexServiceHelper.release(String.valueOf(lock.get("dataObjId")), String.valueOf(lock.get("entityKey")), String.valueOf(lock.get("operationKey")));
        }
    }
}
