/*
 * Immutable, serializable block of data cells given by inclusive row and column bounds.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.io.Serializable;

/** A block of data cells: rows rowStart..rowEnd and columns colStart..colEnd (inclusive). */
public class RangeWindow implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int rowStart;
    private final int rowEnd;
    private final int colStart;
    private final int colEnd;

    /**
     * Takes the bounds as given, without checking their order. Since both ends are inclusive, rows
     * 2 to 4 cover 4 - 2 + 1 = 3 rows.
     */
    public RangeWindow(int rowStart, int rowEnd, int colStart, int colEnd) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.colStart = colStart;
        this.colEnd = colEnd;
    }

    public int getRowStart() { return rowStart; }
    public int getRowEnd() { return rowEnd; }
    public int getColStart() { return colStart; }
    public int getColEnd() { return colEnd; }
}
