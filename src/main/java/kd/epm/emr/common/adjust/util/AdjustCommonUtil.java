package kd.epm.emr.common.adjust.util;

import java.math.BigDecimal;
import java.util.Optional;

import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.Pair;

/** Small helpers of the adjustment pages. */
public class AdjustCommonUtil {
    /** Prefix of the page's dimension fields: the field of dimension D is "emr_D". */
    public static final String DIM_FIELD_PREFIX = "emr_";

    /** The dimension number of a dimension field's key ("emr_Entity" -> "Entity"). */
    public static String unpackDimNumber(String fieldKey) {
        return fieldKey != null && fieldKey.startsWith(DIM_FIELD_PREFIX) ? fieldKey.substring(DIM_FIELD_PREFIX.length()) : fieldKey;
    }

    /** The key of the page's field for a dimension ("Entity" -> "emr_Entity"). */
    public static String buildF7Key(DimensionBean dimension) {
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
            return new BigDecimal(value.toString().trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Entity and operation an adjustment is locked under while a page edits it. */
    public static final String MUTEX_ENTITY = "emr_adjust";
    public static final String MUTEX_OP = "modify";

    /**
     * Locks the adjustment for the current user's page: (true, null) when it is now held, else
     * (false, why not).
     */
    public static Pair<Boolean, String> requestMutex(Long adjustId) {
        if (adjustId == null || adjustId == 0L) {
            return Pair.onePair(true, null);
        }
        Optional<String> refused = MutexServiceHelper.requestMutex(String.valueOf(adjustId), MUTEX_ENTITY, MUTEX_OP);
        return Pair.onePair(!refused.isPresent(), refused.orElse(null));
    }

    public static void releaseMutexLock(Long adjustId) {
        if (adjustId != null && adjustId != 0L) {
            MutexServiceHelper.release(String.valueOf(adjustId), MUTEX_ENTITY, MUTEX_OP);
        }
    }

    /** Null or zero (in any scale). */
    public static boolean isZeroBigDecimal(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}
