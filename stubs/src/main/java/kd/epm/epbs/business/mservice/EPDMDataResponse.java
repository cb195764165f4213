// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): answer of a data platform service ("OK" when it worked).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class EPDMDataResponse<T> implements Serializable {
    private final String message;
    private final T data;

    public EPDMDataResponse(String message, T data) {
        this.message = message;
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
