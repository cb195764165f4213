// Stand-in for the host platform (kd.bos): data model event of the in-memory form runtime.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Rows of an entry are about to be deleted; a plug-in may cancel. */
public class BeforeDeleteRowEventArgs extends EventObject {
    private final String entryKey;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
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

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
