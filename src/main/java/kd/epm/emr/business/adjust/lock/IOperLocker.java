package kd.epm.emr.business.adjust.lock;

import java.util.List;
import java.util.Map;

/** Holds and releases the mutex locks taken by adjustment operations. */
public interface IOperLocker {
    /** Every lock held on rows of the entity, by data id. */
    Map<String, EmrMutexLockDataInfo> getAllLockInfos(String entityKey);

    /** Releases the locks given as maps of dataObjId, groupId, entityKey, isStrict, operationKey. */
    void batchRelease(List<Map<String, Object>> lockers);
}
