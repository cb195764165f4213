// Stand-in for the maker's base-service module (kd.epm.epbs.common): a cell position, column (x) then row (y), both 0-based.
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class Point<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The Excel position, e.g. x 1, y 2 gives "B3". */
    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(x, y);
    }
}
