/*
 * Turns numbers and numeric text into Long ids, with 0 standing for no id.
 */
package kd.epm.emr.common.importscheme;

/** Reads ids given as text. */
public class LongUtil {

    /** The id the text holds, 0 for empty or non-numeric text. */
    private static Long toLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        try {
            // Text beyond the long range, such as twenty nines, also throws here and gives 0.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** A real id: not null and not 0. */
    public static boolean isvalidLong(Long value) {
        return value != null && value != 0L;
    }

    public static Long toLong(Object value) {
        if (value instanceof Number) {
            // Fractional numbers are truncated: 3.9 gives 3.
            return ((Number) value).longValue();
        }
        return toLong(value == null ? null : value.toString());
    }
}
