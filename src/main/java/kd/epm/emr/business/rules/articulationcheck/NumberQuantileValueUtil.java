/*
 * Formats numeric text with thousands separators and returns any other text unchanged.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/** Shows numbers with thousands separators ("1234567.5" gives "1,234,567.50"); text that is no number is kept. */
public class NumberQuantileValueUtil {
    private NumberQuantileValueUtil() {
    }

    public static String change2QuantileValue(String value) {
        BigDecimal d = parse(value);
        if (d == null) {
            return value;
        }
        // At least two decimals, more when the number has them: "100" gives 100.00 and "0.12345"
        // gives 0.12345.
        int scale = Math.max(2, d.stripTrailingZeros().scale());
        StringBuilder p = new StringBuilder("#,##0.");
        for (int i = 0; i < scale; i++) {
            p.append('0');
        }
        return new DecimalFormat(p.toString()).format(d);
    }

    /** As change2QuantileValue, without trailing zeros ("1000.50" gives "1,000.5"). */
    public static String change2QuantileValueNoEndZero(String value) {
        BigDecimal d = parse(value);
        // Up to ten decimals; further digits are rounded by DecimalFormat's default half-even
        // mode.
        return d == null ? value : new DecimalFormat("#,##0.##########").format(d);
    }

    private static BigDecimal parse(String value) {
        try {
            // Surrounding spaces are trimmed; null, blank or non-numeric text gives null, which
            // makes both callers return the input as it is.
            return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
