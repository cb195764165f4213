/*
 * Holds the report list page's fixed keys, builds two read-only maps from the status check boxes
 * in a static block, and defines the range choices of a tree selection.
 */
package kd.epm.emr.common.report.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.epbs.common.util.Pair;

/** Keys of the report list and the report export pages. */
public class ReportListConstants {
    /** Fields of a report list row that a status change reads and writes. */
    public static final String[] ENTITY_KEYS = {"id", "reportstatus", "completer", "completetime", "commitor", "committime",
            "committimes", "firstcommittime", "sendbacker", "sendbacktime", "sendbacktimes"};

    /** File name rule nodes: the report's own properties and a fixed text. */
    public static final String REPORT_FILE_ID = "report";
    /**
     * Node group prefix; it matches the group of FileNameRuleNodeEnum.REPORT, as the id above
     * matches its id.
     */
    public static final String REPORT_FILE_GROUP = "report.";
    /**
     * Same text as the fixed-value node id of FileNameRuleNodeEnum and as
     * EmrPropertyEntry.FIX_VALUE.
     */
    public static final String FIX_VALUE_ID = "fixvalue";

    /** Status check box of the report list -> (its count label, the status it filters on). */
    public static final Map<String, Pair<String, String>> CHECKBOX_MAP;
    /** Status check box -> the report status it stands for. */
    public static final Map<String, ReportStatusEnum> REPORTSTATUSMAP;

    static {
        // Insertion order gives the box order from unweave to back; BACKAPPLY has no box.
        Map<String, ReportStatusEnum> status = new LinkedHashMap<>();
        status.put("box_unweave", ReportStatusEnum.UNWEAVE);
        status.put("box_weaving", ReportStatusEnum.WEAVING);
        status.put("box_complete", ReportStatusEnum.COMPLETE);
        status.put("box_commit", ReportStatusEnum.COMMIT);
        status.put("box_back", ReportStatusEnum.BACK);
        REPORTSTATUSMAP = Collections.unmodifiableMap(status);
        Map<String, Pair<String, String>> boxes = new LinkedHashMap<>();
        // The all box comes first and filters on an empty status.
        boxes.put("box_all", Pair.onePair("lab_all", ""));
        // Each status box's label key is derived from the box key, e.g. box_commit gives
        // (lab_commit, "D").
        status.forEach((box, e) -> boxes.put(box, Pair.onePair(box.replace("box_", "lab_"), e.status())));
        // Both maps are unmodifiable views whose backing maps stay local to this block, so they
        // cannot change after class loading.
        CHECKBOX_MAP = Collections.unmodifiableMap(boxes);
    }

    /** Which tree nodes around a chosen node a range selection takes. */
    public enum RangeEnum {
        ONLY("1"), DIRECT_SUB("2"), ALL_SUB("3"), SELF_AND_DIRECT_SUB("4"), SELF_AND_ALL_SUB("5");

        private final String value;

        RangeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static RangeEnum convert(String value) {
            // Values "1" to "5" in order; an unknown or null value falls back to ONLY.
            for (RangeEnum e : values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return ONLY;
        }
    }
}
