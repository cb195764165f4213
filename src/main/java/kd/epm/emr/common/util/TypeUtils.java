/*
 * Turns loosely typed values into Long, int, String, BigDecimal or List. The Long and int readers
 * all go through convertToLong(Object); the Value variants replace its null with 0. The String
 * overloads only cast, so calls with text reach the Object version.
 */
package kd.epm.emr.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** Converts the loosely typed values of form fields, caches and callbacks. */
public class TypeUtils {

    /** The number a value holds (a number, its text, or a row's id); null when it holds none. */
    public static Long convertToLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractions are cut off; for example, 2.9 gives 2.
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            // A row stands for its id.
            return ((DynamicObject) value).getLong("id");
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            // Going through BigDecimal accepts text such as "12.7" (giving 12) or "1e3" (giving
            // 1000).
            return new BigDecimal(s).longValue();
        } catch (NumberFormatException e) {
            // Text that is not a number gives null instead of an exception.
            return null;
        }
    }

    public static Long convertToLong(String value) {
        return convertToLong((Object) value);
    }

    /** Like convertToLong, but 0 where the value holds no number. */
    public static Long convertValueToLong(Object value) {
        Long l = convertToLong(value);
        return l == null ? 0L : l;
    }

    public static Long convertValueToLong(String value) {
        return convertValueToLong((Object) value);
    }

    /** The int a value holds, 0 where it holds none. */
    public static int convertValueToInt(Object value) {
        Long l = convertToLong(value);
        // For example, "abc" gives 0 and "7.5" gives 7.
        return l == null ? 0 : l.intValue();
    }

    public static int convertValueToInt(String value) {
        return convertValueToInt((Object) value);
    }

    /** The text of a value, null for none. */
    public static String convertToString(Object value) {
        return value == null ? null : value.toString();
    }

    /** The set's elements in its order. */
    public static <T> List<T> setToList(Set<T> set) {
        // Always a new list, empty for a null set, so changing it leaves the set alone.
        return set == null ? new ArrayList<>() : new ArrayList<>(set);
    }

    /** The decimal a value holds; null when it holds none. */
    public static BigDecimal convertToDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Other numbers go through their text; for example, a Double 0.1 gives exactly 0.1
            // rather than its binary expansion.
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim();
        try {
            // Blank or non-numeric text gives null.
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
