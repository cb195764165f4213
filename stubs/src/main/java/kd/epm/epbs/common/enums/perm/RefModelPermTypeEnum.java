// Stand-in for the maker's base-service module (kd.epm.epbs.common): how permission on a referenced model is given.
package kd.epm.epbs.common.enums.perm;

public enum RefModelPermTypeEnum {
    CONDITOIN("1"), FIELDS("2"), QFILTER("3");

    private final String type;

    RefModelPermTypeEnum(String type) {
        this.type = type;
    }

    /** Numeric text; it is also the sequence. */
    public String getType() {
        return type;
    }
}
