// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.enums): ScopeMemberTypeEnum.
package kd.epm.epbs.business.rules.enums;

public enum ScopeMemberTypeEnum {
    ;
}
