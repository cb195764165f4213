package kd.epm.emr.business.report.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A report record as its checks report it: its id and the values that name it (template, members). */
public class ReportRecordInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The fields of a report record that hold another row; the record dimension fields hold member ids. */
    private static final Set<String> BASE_FIELDS = new HashSet<>(Arrays.asList("model", "template", "rptscheme", "modifier", "creator"));
    private final Long id;
    private final List<String> values;

    public ReportRecordInfo(Long id, List<String> values) {
        this.id = id;
        this.values = values;
    }

    public static boolean isBaseField(String fieldName) {
        return BASE_FIELDS.contains(fieldName);
    }

    public Long getId() { return id; }

    /** The naming values joined, e.g. "T1 Template one, E1". */
    public String getValuesCombine() { return String.join(", ", values); }
}
