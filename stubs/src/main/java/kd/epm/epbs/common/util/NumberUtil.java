// Stand-in for the maker's base-service module (kd.epm.epbs.common): number conversions.
package kd.epm.epbs.common.util;

import java.math.BigDecimal;

public class NumberUtil {

    public static long toLong(Object o) {
        return LongUtil.toLong(o);
    }

    public static int toInt(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o == null || o.toString().trim().isEmpty()) {
            return 0;
        }
        try {
            return new BigDecimal(o.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** As toInt, with the default for an empty or non-numeric value. */
    public static int toInt(Object o, int defaultValue) {
        if (o == null || o.toString().trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return new BigDecimal(o.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static BigDecimal toBigDecimal(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o == null || o.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static boolean isNegativeNumber(String s) {
        try {
            return s != null && new BigDecimal(s.trim()).signum() < 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
