// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.enums): whether a scope entry is a member or a field value.
package kd.epm.epbs.business.rules.enums;

public enum ScopeMemberTypeEnum {
    MEMBER("member"), FIELD("field");

    private final String type;

    ScopeMemberTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
