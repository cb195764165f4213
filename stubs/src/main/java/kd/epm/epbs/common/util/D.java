// Stand-in for the maker's base-service module (kd.epm.epbs.common): short conversions of loose values (text, long, int, boolean).
package kd.epm.epbs.common.util;

public class D {

    public static String s(Object o) {
        return o == null ? null : o.toString();
    }

    public static long l(Object o) {
        return LongUtil.toLong(o);
    }

    public static int i(Object o) {
        return NumberUtil.toInt(o);
    }

    /** true for Boolean.TRUE, "true" or "1". */
    public static boolean x(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return o != null && ("true".equalsIgnoreCase(o.toString().trim()) || "1".equals(o.toString().trim()));
    }
}
