/*
 * isLocked holds only for code 0. Any other code, not just 1, counts as not locked.
 */
package kd.epm.emr.business.bizstatus.model;

import java.io.Serializable;

/** The answer of a status check: code 0 means locked (not writable), 1 writable; tips say why. */
public class StatusResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int LOCKED = 0;
    public static final int WRITABLE = 1;
    private final int statusCode;
    private final String tips;

    public StatusResult(int statusCode, String tips) {
        this.statusCode = statusCode;
        this.tips = tips;
    }

    public int getStatusCode() { return statusCode; }
    public String getTips() { return tips; }
    public boolean isLocked() { return statusCode == LOCKED; }
}
