// Stand-in for the host platform (kd.bos): form operation of the in-memory form runtime.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class MoveEntryUp extends EntryGridOperate {
    @Override
    public OperationResult invokeOperation() {
        getModel().moveEntryRowsUp(getEntryKey(), currentRows());
        return success();
    }
}
