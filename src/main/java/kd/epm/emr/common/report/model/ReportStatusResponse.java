/*
 * Gathers the result of a status change as two ordered sets of template numbers and a map of error
 * messages, each read and changed by callers through the getters.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Outcome of a report status change: reports (by template number) that changed or not, and why not. */
public class ReportStatusResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Sets, so a report added twice is listed once, in the order it was first added.
     */
    private final Set<String> successReports = new LinkedHashSet<>();
    private final Set<String> failReports = new LinkedHashSet<>();
    private Map<String, String> errorMessages = new HashMap<>();

    public Set<String> getSuccessReports() {
        return successReports;
    }

    public Set<String> getFailReports() {
        return failReports;
    }

    public Map<String, String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(Map<String, String> errorMessages) {
        // A null map is replaced by an empty one, so getErrorMessages never returns null.
        this.errorMessages = errorMessages == null ? new HashMap<>() : errorMessages;
    }
}
