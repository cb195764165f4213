// Stand-in for the maker's base-service module (kd.epm.epbs.common): kinds of configuration rule fields.
package kd.epm.epbs.common.enums.rules;

public enum RuleConfigFieldTypeEnum {
    REAL("1"), VIRTUAL("2");

    private final String code;

    RuleConfigFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
