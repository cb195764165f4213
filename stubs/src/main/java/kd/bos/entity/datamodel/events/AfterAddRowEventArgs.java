// Stand-in for the host platform (kd.bos): data model event of the in-memory form runtime.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;

/** Rows were added to an entry. */
public class AfterAddRowEventArgs extends EventObject {
    private final String entryKey;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Object source, String entryKey, RowDataEntity[] rowDataEntities) {
        super(source);
        this.entryKey = entryKey;
        this.rowDataEntities = rowDataEntities;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
