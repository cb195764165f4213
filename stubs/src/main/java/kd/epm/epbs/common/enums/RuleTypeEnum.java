// Stand-in for the maker's base-service module (kd.epm.epbs.common): rule types.
package kd.epm.epbs.common.enums;

public enum RuleTypeEnum {
    CONFIG_CAL("1", "emr_rule_edit"), CONFIG_SHARE("2", "emr_share_rule_edit"), CONFIG_PCCALC("3", "emr_pccalc_rule_edit"),
    CONFIG_DERIVATION("4", "emr_derivation_rule"), CONFIG_CONFIGRULE("5", "emr_configrule_edit"), SCRIPT("6", "emr_rule_script_edit"),
    GLOBAL_FUNCTION("7", "emr_rule_globalfunction");

    private final String value;
    private final String editFormId;

    RuleTypeEnum(String value, String editFormId) {
        this.value = value;
        this.editFormId = editFormId;
    }

    /** The form a rule of this type is edited in. */
    public String getEditFormId() {
        return editFormId;
    }

    public String getValue() {
        return value;
    }

    public static RuleTypeEnum getEnumFromValue(String value) {
        for (RuleTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
