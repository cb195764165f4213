// Stand-in for the maker's base-service module (kd.epm.epbs.common): long conversions.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LongUtil {

    /** A valid id is a number other than 0. */
    public static boolean isvalidLong(Long l) {
        return l != null && l != 0L;
    }

    public static boolean isvalidLong(long l) {
        return l != 0L;
    }

    public static boolean isvalidLong(String s) {
        return isvalidLong(toLong(s));
    }

    public static Long toLong(Object o) {
        if (o == null) {
            return 0L;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof kd.bos.dataentity.entity.DynamicObject) {
            return toLong(((kd.bos.dataentity.entity.DynamicObject) o).getPkValue());
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return new java.math.BigDecimal(s).longValue();
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public static List<Long> toLongList(Collection<?> list) {
        List<Long> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                result.add(toLong(o));
            }
        }
        return result;
    }
}
