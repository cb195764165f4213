/*
 * Serializable bean for one cell: the ints row and col start at 0, effectCell starts false and
 * value starts null.
 */
package kd.sdk.epm.emr.model;

import java.io.Serializable;

/** The cell an extension is asked about: its place, whether it is a data cell of an area, its value. */
public class CellInfoParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private int row;
    private int col;
    /**
     * Set by the caller; this class never derives it from row, col or value.
     */
    private boolean effectCell;
    private Object value;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public boolean isEffectCell() {
        return effectCell;
    }

    public void setEffectCell(boolean effectCell) {
        this.effectCell = effectCell;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
