// Stand-in for the maker's base-service module (kd.epm.epbs.common): the permission a user has on a value.
package kd.epm.epbs.common.enums;

public enum DataPermValEnum {
    NOT_PERM("0"), READ("1"), WRITE("2");

    private final String val;

    DataPermValEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
