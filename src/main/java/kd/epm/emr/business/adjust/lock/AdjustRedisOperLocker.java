/*
 * Implements the locker over rows of AdjustCommonUtil.LOCK_ENTITY. getAllLockInfos loads every
 * lock row of one entity key and maps it to EmrMutexLockDataInfo keyed by data id. batchRelease
 * deletes rows, one delete per lock map, matching on data id and entity. When the map's isStrict
 * is Boolean.TRUE, it also matches group and operation.
 */
package kd.epm.emr.business.adjust.lock;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;

/**
 * The shared-cache locker: its locks are kept as rows of the lock entity (entitykey, dataobjid,
 * groupid, operationkey, userid, lockedtime, client), so every node sees the same locks.
 */
public class AdjustRedisOperLocker implements IOperLocker {
    public static final String LOCK_ENTITY = AdjustCommonUtil.LOCK_ENTITY;

    @Override
    public Map<String, EmrMutexLockDataInfo> getAllLockInfos(String entityKey) {
        Map<String, EmrMutexLockDataInfo> infos = new LinkedHashMap<>();
        // Loads only the listed columns of the rows whose entitykey equals the argument. An entity
        // with no locks gives an empty map.
        for (DynamicObject row : BusinessDataServiceHelper.load(LOCK_ENTITY, "entitykey,dataobjid,groupid,operationkey,userid,lockedtime,client",
                new QFilter[]{new QFilter("entitykey", "=", entityKey)})) {
            EmrMutexLockDataInfo info = new EmrMutexLockDataInfo();
            info.setEntityNumber(row.getString("entitykey"));
            info.setDataObjId(row.getString("dataobjid"));
            info.setGroupId(row.getString("groupid"));
            info.setOperationKey(row.getString("operationkey"));
            info.setUserId(row.getString("userid"));
            info.setLockedTime(row.getString("lockedtime"));
            info.setClient(row.getString("client"));
            // Keyed by data id, so when two rows share one data id, the later row replaces the
            // earlier. Because this is a LinkedHashMap, the key keeps its first position.
            infos.put(info.getDataObjId(), info);
        }
        return infos;
    }

    @Override
    public void batchRelease(List<Map<String, Object>> lockers) {
        for (Map<String, Object> lock : lockers) {
            // Map values go through String.valueOf, so an absent key is compared as the text
            // "null".
            QFilter filter = new QFilter("dataobjid", "=", String.valueOf(lock.get("dataObjId")))
                    .and("entitykey", "=", String.valueOf(lock.get("entityKey")));
            // A strict release only drops the lock of the same group and operation.
            if (Boolean.TRUE.equals(lock.get("isStrict"))) {
                filter.and("groupid", "=", String.valueOf(lock.get("groupId"))).and("operationkey", "=", String.valueOf(lock.get("operationKey")));
            }
            // Runs one delete per lock map, so a list of n locks makes n delete calls. An empty
            // list deletes nothing.
            DeleteServiceHelper.delete(LOCK_ENTITY, new QFilter[]{filter});
        }
    }
}
