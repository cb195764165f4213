/*
 * Names the node kinds a file name rule is built from, each with an id, a display name and a group
 * prefix that ends in a dot.
 */
package kd.epm.emr.common.report;

public enum FileNameRuleNodeEnum {
    REPORT("report", "报表", "report."),
    FIXVALUE("fixvalue", "固定值", "fixvalue."),
    DIMENSION("dimension", "维度", "dimension.");

    private final String id;
    private final String name;
    private final String group;

    FileNameRuleNodeEnum(String id, String name, String group) {
        this.id = id;
        this.name = name;
        this.group = group;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public static FileNameRuleNodeEnum getById(String v) {
        for (FileNameRuleNodeEnum e : values()) {
            // Compared as strings, so null only matches an id spelled "null"; none is, so null and
            // any unknown id both yield null.
            if (java.util.Objects.equals(String.valueOf(e.id), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
