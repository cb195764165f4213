// Stand-in for the host platform (kd.bos): entry operation of the in-memory form runtime.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.EntryGridOperate;

/** Inserts a row before the grid's current row (at the end with none); the new row is the selected row. */
public class InsertEntry extends EntryGridOperate {
    @Override
    public OperationResult invokeOperation() {
        int row = getModel().getEntryCurrentRowIndex(getEntryKey());
        int at = getModel().insertEntryRow(getEntryKey(), row < 0 ? getModel().getEntryRowCount(getEntryKey()) : row);
        ((EntryGrid) view.getControl(getEntryKey())).selectRows(at);
        return success();
    }
}
