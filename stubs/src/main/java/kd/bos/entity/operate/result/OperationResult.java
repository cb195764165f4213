// Stand-in for the host platform (kd.bos): the outcome of an operation: success, rows done, errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;

public class OperationResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final ValidateResult validateResult = new ValidateResult();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
        validateResult.setSuccess(success);
    }

    public String getMessage() {
        if (message == null && !errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            errors.forEach(e -> sb.append(sb.length() == 0 ? "" : "\n").append(e.getMessage()));
            return sb.toString();
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** Adds an error; an error-level message makes the result fail. */
    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        if (!"Warning".equals(info.getLevel())) {
            setSuccess(false);
        }
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
