// Stand-in for the maker's base-service module (kd.epm.epbs.common): id checks and conversions (an id of 0 or null is empty).
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNull(long id) {
        return id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isNotNull(long id) {
        return id != 0L;
    }

    public static boolean isNotEmptyLong(Long id) {
        return isNotNull(id);
    }

    public static boolean isEmptyObj(Object o) {
        return isNull(toLong(o));
    }

    /** A number, a numeric text or a row (its id) as a Long; 0 when there is none. */
    public static Long toLong(Object o) {
        return LongUtil.toLong(o);
    }

    /** Like toLong; a reference field value (a row) gives its id. */
    public static Long toLong2(Object o) {
        return LongUtil.toLong(o);
    }

    public static List<Long> toLongs(Collection<?> c) {
        return LongUtil.toLongList(c);
    }

    public static List<Long> toLongs(Object[] a) {
        return a == null ? new ArrayList<>() : LongUtil.toLongList(Arrays.asList(a));
    }

    public static String toString(Object id) {
        return id == null ? "" : String.valueOf(toLong(id));
    }

    public static boolean equals(Object a, Object b) {
        return toLong(a).longValue() == toLong(b).longValue();
    }
}
