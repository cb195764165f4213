/*
 * Static helpers for the adjustment pages. They convert between dimension numbers and the page's
 * field keys, read amounts from sheet cells, and keep a per-adjustment edit lock as rows in a
 * shared lock entity. requestMutex and releaseMutexLock work as a pair, and both find lock rows
 * through the same filter on entity key, object id and operation. Ownership is decided by user id,
 * so the same user opening the adjustment again is granted the lock.
 */
package kd.epm.emr.common.adjust.util;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.Pair;

/** Small helpers of the adjustment pages. */
public class AdjustCommonUtil {
    /** Prefix of the page's dimension fields: the field of dimension D is "emr_D". */
    public static final String DIM_FIELD_PREFIX = "emr_";

    /** The dimension number of a dimension field's key ("emr_Entity" -> "Entity"). */
    public static String unpackDimNumber(String fieldKey) {
        // Keys without the prefix, and null, come back unchanged: "Account" stays "Account".
        return fieldKey != null && fieldKey.startsWith(DIM_FIELD_PREFIX) ? fieldKey.substring(DIM_FIELD_PREFIX.length()) : fieldKey;
    }

    /** The key of the page's field for a dimension ("Entity" -> "emr_Entity"). */
    public static String buildF7Key(DimensionBean dimension) {
        // dimension must not be null; its number is used exactly as it is.
        return DIM_FIELD_PREFIX + dimension.getNumber();
    }

    /** The amount a sheet cell holds; null for an empty or non-numeric cell. */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            // Trims the text and removes commas first, so " 1,234.50 " gives 1234.50; "12a" gives
            // null instead of throwing.
            return new BigDecimal(value.toString().trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Entity and operation an adjustment is locked under while a page edits it. */
    public static final String MUTEX_ENTITY = "emr_adjust";
    public static final String MUTEX_OP = "modify";
    /** The shared lock store: one row a lock, which the lock list reads and releases. */
    public static final String LOCK_ENTITY = "emr_adjustmutexlock";

    /**
     * Locks the adjustment for the current user's page: (true, null) when it is now held, else
     * (false, why not).
     */
    public static Pair<Boolean, String> requestMutex(Long adjustId) {
        // A null or 0 id locks nothing and is reported as granted.
        if (adjustId == null || adjustId == 0L) {
            return Pair.onePair(true, null);
        }
        RequestContext ctx = RequestContext.get();
        // Any existing lock row for this adjustment, whichever user holds it.
        DynamicObject held = QueryServiceHelper.queryOne(LOCK_ENTITY, "userid", new QFilter[]{lockFilter(adjustId)});
        // Checking and inserting are separate steps, so after saving its own row the method
        // queries again for another user's row that may have been written in between.
        if (held == null) {
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(LOCK_ENTITY);
            lock.set("entitykey", MUTEX_ENTITY);
            lock.set("dataobjid", String.valueOf(adjustId));
            lock.set("groupid", MUTEX_ENTITY);
            lock.set("operationkey", MUTEX_OP);
            lock.set("userid", ctx.getUserId());
            // The lock time is stored as epoch milliseconds in text form.
            lock.set("lockedtime", String.valueOf(System.currentTimeMillis()));
            lock.set("client", ctx.getClient());
            SaveServiceHelper.save(new DynamicObject[]{lock});
            DynamicObject other = QueryServiceHelper.queryOne(LOCK_ENTITY, "userid",
                    new QFilter[]{lockFilter(adjustId).and("userid", "!=", ctx.getUserId())});
            if (other == null) {
                return Pair.onePair(true, null);
            }
            // On such a clash this user's row is deleted again, and the other user's row decides
            // the answer below.
            DeleteServiceHelper.delete(LOCK_ENTITY, new QFilter[]{new QFilter("id", "=", lock.getPkValue())});
            held = other;
        }
        // Reached when a row already existed or another user's row was found; if that row is the
        // current user's own, the lock counts as held.
        boolean mine = ctx.getUserId().equals(held.getString("userid"));
        // The refusal message names the holder by user id.
        return Pair.onePair(mine, mine ? null : String.format("数据已被用户 %s 锁定。", held.getString("userid")));
    }

    public static void releaseMutexLock(Long adjustId) {
        if (adjustId != null && adjustId != 0L) {
            // Deletes only the current user's rows, so this call never releases another user's
            // lock; a null or 0 id does nothing.
            DeleteServiceHelper.delete(LOCK_ENTITY, new QFilter[]{lockFilter(adjustId).and("userid", "=", RequestContext.get().getUserId())});
        }
    }

    private static QFilter lockFilter(Long adjustId) {
        // groupid, client and lockedtime play no part in the match.
        return new QFilter("entitykey", "=", MUTEX_ENTITY).and("dataobjid", "=", String.valueOf(adjustId)).and("operationkey", "=", MUTEX_OP);
    }

    /** Null or zero (in any scale). */
    public static boolean isZeroBigDecimal(BigDecimal value) {
        // signum ignores scale, so 0.00 and 0 both count as zero, whereas equals would treat them
        // as different.
        return value == null || value.signum() == 0;
    }
}
