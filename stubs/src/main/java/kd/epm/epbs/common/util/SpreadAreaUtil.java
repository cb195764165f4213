// Stand-in for the maker's base-service module (kd.epm.epbs.common): the columns and rows of a selected area.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

public class SpreadAreaUtil {

    /** The column letters the area covers, e.g. "B2:D5" gives B, C, D. */
    public static List<String> getCol(String area) {
        RangeModel m = new RangeModel(area);
        List<String> cols = new ArrayList<>();
        for (int x = m.getX_start(); x <= m.getX_end(); x++) {
            cols.add(ExcelUtils.int2pos(x));
        }
        return cols;
    }

    /** The row numbers (1-based) the area covers, e.g. "B2:D5" gives 2, 3, 4, 5. */
    public static List<String> getRow(String area) {
        RangeModel m = new RangeModel(area);
        List<String> rows = new ArrayList<>();
        for (int y = m.getY_start(); y <= m.getY_end(); y++) {
            rows.add(String.valueOf(y + 1));
        }
        return rows;
    }
}
