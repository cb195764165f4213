// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): answer to a business model data query.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class BizDataModelResponse implements Serializable {
    private final boolean success;
    private final String message;
    private final Object data;
    private final BizDataModelRequest.Pager pager;

    public BizDataModelResponse(boolean success, String message, Object data, BizDataModelRequest.Pager pager) {
        this.success = success;
        this.message = message;
        this.data = data;
        this.pager = pager;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public BizDataModelRequest.Pager getPager() {
        return pager;
    }
}
