/*
 * A serializable result record: a success count with a setter, plus two message lists that callers
 * fill through their getters.
 */
package kd.epm.emr.common.adjust.model.recordLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Outcome of an adjust operation: how many went through and the errors and warnings of the others. */
public class AdjustOperationRecordLog implements Serializable {
    private static final long serialVersionUID = 1L;
    private int successConut;
    /**
     * The lists are created with the object and returned as they are, without copying, so callers
     * add to them directly and never get null.
     */
    private List<String> errorMsgs = new ArrayList<>();
    private List<String> warningMsgs = new ArrayList<>();

    public int getSuccessConut() {
        return successConut;
    }

    public void setSuccessConut(int successConut) {
        this.successConut = successConut;
    }

    public List<String> getErrorMsgs() {
        return errorMsgs;
    }

    public List<String> getWarningMsgs() {
        return warningMsgs;
    }
}
