// Stand-in for the maker's base-service module (kd.epm.epbs.common): a rectangular cell range such as "A1:C5" (0-based bounds).
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class RangeModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int xStart;
    private final int yStart;
    private final int xEnd;
    private final int yEnd;

    public RangeModel(String range) {
        String[] parts = range.trim().split(":");
        String end = parts.length > 1 ? parts[1] : parts[0];
        this.xStart = ExcelUtils.pos2X(parts[0]);
        this.yStart = ExcelUtils.pos2Y(parts[0]);
        this.xEnd = ExcelUtils.pos2X(end);
        this.yEnd = ExcelUtils.pos2Y(end);
    }

    /** Columns xStart..xEnd and rows yStart..yEnd, 0-based. */
    public RangeModel(int xStart, int xEnd, int yStart, int yEnd) {
        this.xStart = xStart;
        this.xEnd = xEnd;
        this.yStart = yStart;
        this.yEnd = yEnd;
    }

    public int getX_start() {
        return xStart;
    }

    public int getY_start() {
        return yStart;
    }

    public int getX_end() {
        return xEnd;
    }

    public int getY_end() {
        return yEnd;
    }

    public int getColSize() {
        return xEnd - xStart + 1;
    }

    public int getRowSize() {
        return yEnd - yStart + 1;
    }

    public String getAreaRangeStr() {
        return ExcelUtils.xy2Pos(xStart, yStart) + ":" + ExcelUtils.xy2Pos(xEnd, yEnd);
    }

    /** Whether the other range lies wholly inside this one. */
    public boolean checkIsInArea(RangeModel other) {
        return other.xStart >= xStart && other.xEnd <= xEnd && other.yStart >= yStart && other.yEnd <= yEnd;
    }

    /** Whether the cell (row, column) lies inside. */
    public boolean checkIsInArea(int row, int col) {
        return col >= xStart && col <= xEnd && row >= yStart && row <= yEnd;
    }

    @Override
    public String toString() {
        return getAreaRangeStr();
    }
}
