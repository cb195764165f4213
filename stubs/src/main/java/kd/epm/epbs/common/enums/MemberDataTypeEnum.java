// Stand-in for the maker's base-service module (kd.epm.epbs.common): member data types.
package kd.epm.epbs.common.enums;

public enum MemberDataTypeEnum {
    NORMAL("1"), DYCALC("2");

    private final String value;

    MemberDataTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isDyCalc(String value) {
        return DYCALC.value.equals(value);
    }
}
