// Stand-in for the host platform (kd.bos): who holds an edit lock on a row.
package kd.bos.mutex.impl;

public class MutexLockDataInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String dataObjId;
    private final String userId;
    private final String opKey;

    public MutexLockDataInfo(String dataObjId, String userId, String opKey) {
        this.dataObjId = dataObjId;
        this.userId = userId;
        this.opKey = opKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getUserId() {
        return userId;
    }

    public String getOpKey() {
        return opKey;
    }
}
