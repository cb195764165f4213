/*
 * Chooses the locker type for an adjustment operation type.
 */
package kd.epm.emr.business.adjust.lock;

import kd.epm.emr.common.adjust.enums.LockOperTypeEnum;

/** Which locker guards each kind of adjustment operation. */
public class ApplicationLocker {
    /** Adjustments and catalogs are both locked in the shared cache. */
    public static LockOperTypeEnum.LOCKTYPE getLockType(LockOperTypeEnum type) {
        // Ignores its argument and always returns LOCK_ADJUSTREDIS. AdjustLockOperFactory
        // therefore always hands out the shared-cache locker for these types.
        return LockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTREDIS;
    }
}
