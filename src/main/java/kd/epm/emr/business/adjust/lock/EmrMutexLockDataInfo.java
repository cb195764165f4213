/*
 * Carries one lock as plain strings. AdjustRedisOperLocker fills each field from the lock row
 * column of the same meaning and keys its result map by dataObjId.
 */
package kd.epm.emr.business.adjust.lock;

import java.io.Serializable;

/** One lock a locker holds: what is locked, by whom, when and from which client. */
public class EmrMutexLockDataInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String operationKey;
    /**
     * Filled from the lock row's "entitykey" column.
     */
    private String entityNumber;
    private String groupId;
    /**
     * Serves as the key of the map that getAllLockInfos returns, so it should be unique per
     * entity.
     */
    private String dataObjId;
    private String userId;
    /**
     * Kept as the text that getString read from the row. It is not parsed into a date.
     */
    private String lockedTime;
    private String client;

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getDataObjId() { return dataObjId; }
    public void setDataObjId(String dataObjId) { this.dataObjId = dataObjId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getLockedTime() { return lockedTime; }
    public void setLockedTime(String lockedTime) { this.lockedTime = lockedTime; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
}
