/*
 * Maps a lock type to a new locker instance on every call.
 */
package kd.epm.emr.business.adjust.lock;

import kd.epm.emr.common.adjust.enums.LockOperTypeEnum;

/** Hands out the locker of a lock type. */
public class AdjustLockOperFactory {
    public static IOperLocker getLockerInstance(LockOperTypeEnum.LOCKTYPE type) {
        // Only LOCK_ADJUSTDB gets the data-mutex locker. Every other value, null included, gets
        // the shared-cache locker.
        return type == LockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTDB ? new AdjustDBOperLocker() : new AdjustRedisOperLocker();
    }
}
