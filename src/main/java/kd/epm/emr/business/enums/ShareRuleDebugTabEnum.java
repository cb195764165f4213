/*
 * Lists the share rule debug tabs. Each tab pairs the value sent to its query page with the form
 * id of the page that shows it.
 */
package kd.epm.emr.business.enums;

/** The tabs of the share rule debug page, each with the value passed to its query page and that page's form id. */
public enum ShareRuleDebugTabEnum {
    ORIGIN("origin", "emr_shareruledebug_origin"),
    REVER("rever", "emr_shareruledebug_rever"),
    FACTOR("factor", "emr_shareruledebug_factor"),
    RESULT("result", "emr_shareruledebug_result");

    private final String value;
    private final String editFormId;

    ShareRuleDebugTabEnum(String value, String editFormId) {
        this.value = value;
        this.editFormId = editFormId;
    }

    public String getValue() {
        return value;
    }

    public String getEditFormId() {
        return editFormId;
    }

    /**
     * Looks up a tab by its value, so "factor" gives FACTOR; an unknown value returns null, and so
     * does a null value because the comparison runs on each constant's value.
     */
    public static ShareRuleDebugTabEnum getEnumByValue(String value) {
        for (ShareRuleDebugTabEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
