/*
 * Maps the result tab types to their text codes.
 */
package kd.epm.emr.business.analysis.base;

/** The result tab of the data query page: the list or the BI pivot. */
public enum AnalysisResultTypeEnum {
    List("list"),
    Bi("bi");

    private final String type;

    AnalysisResultTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches ignoring case; null or an unknown type returns def, since equalsIgnoreCase(null) is
     * false.
     */
    public static AnalysisResultTypeEnum getEnumByType(String type, AnalysisResultTypeEnum def) {
        for (AnalysisResultTypeEnum e : values()) {
            if (e.type.equalsIgnoreCase(type)) {
                return e;
            }
        }
        return def;
    }
}
