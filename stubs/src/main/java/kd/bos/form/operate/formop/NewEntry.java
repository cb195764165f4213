// Stand-in for the host platform (kd.bos): entry operation of the in-memory form runtime.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.EntryGridOperate;

public class NewEntry extends EntryGridOperate {
    @Override
    public OperationResult invokeOperation() {
        // the new row is the grid's selected row
        ((EntryGrid) view.getControl(getEntryKey())).selectRows(getModel().createNewEntryRow(getEntryKey()));
        return success();
    }
}
