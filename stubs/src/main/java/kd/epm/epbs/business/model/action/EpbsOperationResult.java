// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.action): outcome of a model action.
package kd.epm.epbs.business.model.action;

import java.io.Serializable;

public class EpbsOperationResult<T> implements Serializable {
    private boolean success = true;
    private String message;
    private T data;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
