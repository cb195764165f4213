// Stand-in for the maker's base-service module (kd.epm.epbs.common): what a derivation rule does with existing values.
package kd.epm.epbs.common.enums.rules;

public enum DerivationUpdateSetEnum {
    EMPTY("1"), ALL("2");

    private final String code;

    DerivationUpdateSetEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
