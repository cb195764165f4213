// Stand-in for the maker's base-service module (kd.epm.epbs.common): kinds of data permission tabs.
package kd.epm.epbs.common.enums;

public enum AuthTypeEnum {
    ADMIN(0), DIM(1), BIZ(2), REF_MODEL(3);

    private final int type;

    AuthTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
