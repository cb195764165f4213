// Stand-in for the host platform (kd.bos): data model event of the in-memory form runtime.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Rows of an entry were moved up or down. */
public class AfterMoveEntryEventArgs extends EventObject {
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
