// Stand-in for the maker's data platform (kd.epm.epdm.common.util): values to Long.
package kd.epm.epdm.common.util;

public class LongUtil {
    /** A number, or text of one, as Long; 0 for null or empty text. */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }
}
