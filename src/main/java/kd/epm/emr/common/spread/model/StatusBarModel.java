/*
 * A serializable pair of strings filled through setters; both are null until set, and nothing here
 * checks or formats them.
 */
package kd.epm.emr.common.spread.model;

import java.io.Serializable;

/** What the status bar under a sheet shows: the report status and the selected cell. */
public class StatusBarModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String status;
    private String cellNameStr;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCellNameStr() {
        return cellNameStr;
    }

    public void setCellNameStr(String cellNameStr) {
        this.cellNameStr = cellNameStr;
    }
}
