// Stand-in for the maker's base-service module (kd.epm.epbs.common): Excel cell positions ("B3") and ranges ("A1:C5").
package kd.epm.epbs.common.util;

public class ExcelUtils {

    /** 0 gives "A", 25 "Z", 26 "AA". */
    public static String int2pos(int col) {
        StringBuilder sb = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    public static String int2pos(Integer col) {
        return int2pos(col.intValue());
    }

    /** Column and row (0-based) to a position. */
    public static String xy2Pos(int x, int y) {
        return int2pos(x) + (y + 1);
    }

    /** The 0-based column of a position. */
    public static int pos2X(String pos) {
        int x = 0;
        for (char c : pos.trim().toUpperCase().toCharArray()) {
            if (c < 'A' || c > 'Z') {
                break;
            }
            x = x * 26 + (c - 'A' + 1);
        }
        return x - 1;
    }

    /** The 0-based row of a position. */
    public static int pos2Y(String pos) {
        String digits = pos.trim().replaceAll("^[A-Za-z]+", "");
        return Integer.parseInt(digits) - 1;
    }

    public static Point<?> pos2Point(String pos) {
        return new Point<>(pos2X(pos), pos2Y(pos));
    }

    /** An error text for a range that is not "A1" or "A1:C5" with start before end, else null. */
    public static String validateRange(String range) {
        if (range == null || !range.trim().matches("[A-Za-z]+[1-9]\\d*(:[A-Za-z]+[1-9]\\d*)?")) {
            return "Invalid range: " + range;
        }
        RangeModel m = new RangeModel(range);
        if (m.getX_start() > m.getX_end() || m.getY_start() > m.getY_end()) {
            return "The range start must come before its end: " + range;
        }
        return null;
    }

    /** Whether the selector lies wholly inside the range. */
    public static boolean isWithInScope(String range, String selector) {
        return new RangeModel(range).checkIsInArea(new RangeModel(selector));
    }

    public static boolean isOverlap(String a, String b) {
        RangeModel m = new RangeModel(a);
        RangeModel n = new RangeModel(b);
        return m.getX_start() <= n.getX_end() && n.getX_start() <= m.getX_end()
                && m.getY_start() <= n.getY_end() && n.getY_start() <= m.getY_end();
    }
}
