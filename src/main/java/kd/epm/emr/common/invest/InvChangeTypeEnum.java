/*
 * Lists the preset investment change types, each with a stored number, a code and a rule flag;
 * getEnumByValue4Rule looks a number up among the types whose flag is set.
 */
package kd.epm.emr.common.invest;

public enum InvChangeTypeEnum {
    initNewlyAdded("IN001", "initnewlyadded", true),
    sameControlNewlyAdded("IN002", "samecontrolnewlyadded", true),
    mergerNewlyAdded("IN003", "mergernewlyadded", true),
    sameControlDisposal("OUT001", "samecontroldisposal", true),
    liquidationDisposal("OUT002", "liquidationdisposal", true);

    private final String value;
    private final String code;
    private final boolean rule;

    InvChangeTypeEnum(String value, String code, boolean rule) {
        this.value = value;
        this.code = code;
        this.rule = rule;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public boolean isRule() {
        return rule;
    }

    /** The preset change type with this number that rules may refer to, or null. */
    public static InvChangeTypeEnum getEnumByValue4Rule(String value) {
        for (InvChangeTypeEnum e : values()) {
            // Only flagged types can match, and every preset here is flagged, so any of the five
            // numbers is found, e.g. "OUT002" gives liquidationDisposal; equals is called on the
            // constant's number, so a null argument returns null.
            if (e.rule && e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
