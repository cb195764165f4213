/*
 * Holds a report record's id and the text values that identify it, for messages about that record.
 */
package kd.epm.emr.business.report.model;

import java.io.Serializable;
import java.util.List;

/** A report record as its checks report it: its id and the values that name it (template, members). */
public class ReportRecordInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final List<String> values;

    public ReportRecordInfo(Long id, List<String> values) {
        this.id = id;
        // The list is kept as given, not copied.
        this.values = values;
    }

    /** Whether a report record field holds another row (the main member, template, scheme...); the extra dimension fields "dim..." hold member ids. */
    public static boolean isBaseField(String fieldName) {
        // Example: "dim1" is not a base field, "entity" is, and a null name is neither.
        return fieldName != null && !fieldName.startsWith("dim");
    }

    public Long getId() { return id; }

    /** The naming values joined, e.g. "T1 Template one, E1". */
    public String getValuesCombine() { return String.join(", ", values); }
}
