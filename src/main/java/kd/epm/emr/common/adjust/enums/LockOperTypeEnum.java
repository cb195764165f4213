/*
 * The lockable objects, each tied to its entity key and a display label; the nested LOCKTYPE lists
 * the two kinds of locker.
 */
package kd.epm.emr.common.adjust.enums;

public enum LockOperTypeEnum {
    ADJUST("emr_adjust", "调整分录"),
    ADJUSTCATALOG("emr_adjustcatalog", "调整分类");

    private final String entityKey;
    private final String text;

    LockOperTypeEnum(String entityKey, String text) {
        this.entityKey = entityKey;
        this.text = text;
    }

    public String entityKey() {
        return entityKey;
    }

    public String getText() {
        return text;
    }

    /** The kind of locker the lock factory hands out. */
    public enum LOCKTYPE {
        LOCK_ADJUSTREDIS, LOCK_ADJUSTDB
    }
}
