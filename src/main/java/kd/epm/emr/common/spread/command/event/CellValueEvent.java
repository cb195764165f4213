package kd.epm.emr.common.spread.command.event;

import kd.epm.emr.common.spread.sheet.Cell;

/** A value typed into a cell: old and new value, the cell, and the key of the spread control (source). */
public class CellValueEvent {
    private final Object oldValue;
    private final Object newValue;
    private final Cell cell;
    private final String source;
    private boolean cancel;

    public CellValueEvent(Object oldValue, Object newValue, Cell cell, String source) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.cell = cell;
        this.source = source;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Cell getCell() {
        return cell;
    }

    public String getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
