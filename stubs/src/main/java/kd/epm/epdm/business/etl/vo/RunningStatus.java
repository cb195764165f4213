// Stand-in for the maker's data platform (kd.epm.epdm.business.etl.vo): answer to starting an ETL task (200 = started).
package kd.epm.epdm.business.etl.vo;

import java.io.Serializable;

public class RunningStatus implements Serializable {
    private final int code;
    private final String message;

    public RunningStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
