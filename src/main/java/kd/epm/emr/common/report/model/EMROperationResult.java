/*
 * Adds to the host's operation result a per-row success message map keyed by row id, kept in
 * insertion order.
 */
package kd.epm.emr.common.report.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Result of a batch operation of the report pages (delete records, complete reports...): the host's
 * operation result (rows done, their ids, the errors of the others), built by the page itself.
 */
public class EMROperationResult extends OperationResult {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> successMsgMap = new LinkedHashMap<>();

    /** The message shown for a row that went through, by its id. */
    public void putSuccessMsgMap(String pk, String msg) {
        // A second message for the same id replaces the first one.
        successMsgMap.put(pk, msg);
    }

    public Map<String, String> getSuccessMsgMap() {
        // The live map is returned, so callers see later entries and can change it.
        return successMsgMap;
    }
}
