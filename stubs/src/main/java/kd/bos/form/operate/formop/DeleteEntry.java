// Stand-in for the host platform (kd.bos): entry operation of the in-memory form runtime.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.EntryGridOperate;

public class DeleteEntry extends EntryGridOperate {
    @Override
    public OperationResult invokeOperation() {
        getModel().deleteEntryRows(getEntryKey(), currentRows());
        // the grid's focus moves to the entry's current row
        ((EntryGrid) view.getControl(getEntryKey())).selectRows(getModel().getEntryCurrentRowIndex(getEntryKey()));
        return success();
    }
}
