package kd.epm.emr.common.spread.command.rangedefined;

import java.io.Serializable;

import kd.epm.epbs.common.util.ICell;

/** A value to put into one cell of a spread control. */
public class OneCell implements ICell, Serializable {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;
    private Object value;

    public OneCell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
