/*
 * Immutable outcome of one export, built by one of two constructors; nothing changes after
 * construction.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;

/** The answer to a single report export: success with the file url, or the failure message. */
public class ReportExportResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean success;
    private final String url;
    private final String message;

    /**
     * The flag is taken as given, so this form can also report failure, and then the message is
     * null.
     */
    public ReportExportResult(boolean success, String url) {
        this.success = success;
        this.url = url;
        this.message = null;
    }

    /**
     * A message always means failure, and the url is then null.
     */
    public ReportExportResult(String message) {
        this.success = false;
        this.url = null;
        this.message = message;
    }

    public boolean isSuccess() { return success; }
    public String getUrl() { return url; }
    public String getMessage() { return message; }
}
