// Stand-in for the maker's base-service module (kd.epm.epbs.common): the tabs of the data permission form.
package kd.epm.epbs.common.enums;

public enum AuthTypeTabEnum {
    ADMIN_BIZ(1L), REFMODEL(2L);

    private final long bizId;

    AuthTypeTabEnum(long bizId) {
        this.bizId = bizId;
    }

    public long getBizId() {
        return bizId;
    }
}
