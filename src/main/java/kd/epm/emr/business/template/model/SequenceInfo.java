/*
 * Records where a sequence-number cell sits, tied to its data area by the range id; row and column
 * can be moved through setters while the area id stays fixed.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.Objects;

/** A sequence-number cell of a data area: its row and column on the sheet. */
public class SequenceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String areaRangeId;
    private int row;
    private int col;

    public SequenceInfo(String areaRangeId, int row, int col) {
        this.areaRangeId = areaRangeId;
        this.row = row;
        this.col = col;
    }

    public String getAreaRangeId() { return areaRangeId; }
    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
    public int getCol() { return col; }
    public void setCol(int col) { this.col = col; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SequenceInfo)) {
            return false;
        }
        SequenceInfo s = (SequenceInfo) o;
        // Equality and hash cover the area id, row and column, so moving a cell with setRow or
        // setCol changes its hash; take it out of any hash-based collection before moving it.
        return row == s.row && col == s.col && Objects.equals(areaRangeId, s.areaRangeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(areaRangeId, row, col);
    }
}
