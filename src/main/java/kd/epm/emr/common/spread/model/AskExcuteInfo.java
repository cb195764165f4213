/*
 * Turns a row or column insert/delete posted by the client into a method, a list of indexes and
 * flags. Handlers then read it as an event action name and a row or column orientation. The
 * constructor reads invokeParams only once. rev and autoFloat are never taken from the post and
 * change only through their setters. The batch list starts empty and is filled only through its
 * setter or the live list that its getter returns.
 */
package kd.epm.emr.common.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.epm.emr.common.spread.domain.view.event.EventConstant;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;

/**
 * A row or column insert/delete asked for on a spread control: which method, at which indexes
 * (operationdata, one entry per row or column) or as batches (position and size).
 */
public class AskExcuteInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null when the posted method matches no RowColExcuteEnum.
     */
    private RowColExcuteEnum method;
    private List<Integer> operationdata = new ArrayList<>();
    private List<BatchOperation> batchOperationData = new ArrayList<>();
    private boolean undo;
    private boolean con;
    private boolean rev;
    private boolean autoFloat;

    public AskExcuteInfo() {
    }

    /** From what the client posted: invokeParams {method, data, isUndo}. */
    @SuppressWarnings("unchecked")
    public AskExcuteInfo(SpreadPostDataInfo data) {
        Map<String, Object> params = data.getInvokeParams();
        String m = (String) params.get("method");
        // The loop checks every constant, so a missing or unmatched method string leaves method
        // null.
        for (RowColExcuteEnum e : RowColExcuteEnum.values()) {
            if (e.getMethod().equals(m)) {
                method = e;
            }
        }
        Object d = params.get("data");
        // Anything other than a List leaves operationdata empty. Number entries are cut down by
        // intValue, so 2.7 becomes 2. Other entries are parsed from their text, so "5" becomes 5,
        // and non-numeric text throws NumberFormatException.
        if (d instanceof List) {
            for (Object o : (List<Object>) d) {
                operationdata.add(o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString()));
            }
        }
        // Only a Boolean true sets undo; a String "true" leaves it false.
        undo = Boolean.TRUE.equals(params.get("isUndo"));
        // Inserting many at one index (as the page turns a contiguous selection into) is contiguous.
        con = operationdata.size() > 1 && operationdata.stream().distinct().count() == 1;
    }

    public RowColExcuteEnum getMethod() {
        return method;
    }

    public void setMethod(RowColExcuteEnum method) {
        this.method = method;
    }

    /** 0 for rows, 1 for columns. */
    public int getOperation() {
        // A null method counts as rows and returns 0.
        return method == RowColExcuteEnum.INSERTCOL || method == RowColExcuteEnum.DELETECOL ? 1 : 0;
    }

    public EventConstant.ActionName getActionname() {
        if (method == null) {
            return null;
        }
        switch (method) {
            case INSERTROW:
                return EventConstant.ActionName.ADD_ROW;
            case INSERTCOL:
                return EventConstant.ActionName.ADD_COL;
            case DELETEROW:
                return EventConstant.ActionName.REMOVE_ROW;
            // DELETECOL ends here, and so would any other constant not named above.
            default:
                return EventConstant.ActionName.REMOVE_COL;
        }
    }

    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public void setOperationdata(List<Integer> operationdata) {
        this.operationdata = operationdata;
    }

    public List<BatchOperation> getBatchOperationData() {
        return batchOperationData;
    }

    public void setBatchOperationData(List<BatchOperation> batchOperationData) {
        this.batchOperationData = batchOperationData;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    /** The rows or columns form one contiguous block. */
    public boolean isCon() {
        return con;
    }

    public void setCon(boolean con) {
        this.con = con;
    }

    /** Sent back to the client the other way (the client inserts after/below instead of before). */
    public boolean isRev() {
        return rev;
    }

    public void setRev(boolean rev) {
        this.rev = rev;
    }

    /** Asked for by the page itself while floating out members, not by the user. */
    public boolean isAutoFloat() {
        return autoFloat;
    }

    public void setAutoFloat(boolean autoFloat) {
        this.autoFloat = autoFloat;
    }

    /** size rows or columns at oprtPosition. */
    public static class BatchOperation implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int oprtPosition;
        private final int size;

        public BatchOperation(int oprtPosition, int size) {
            this.oprtPosition = oprtPosition;
            this.size = size;
        }

        public int getOprtPosition() {
            return oprtPosition;
        }

        public int getSize() {
            return size;
        }
    }
}
