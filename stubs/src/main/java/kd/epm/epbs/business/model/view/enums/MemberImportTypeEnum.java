// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.enums): MemberImportTypeEnum.
package kd.epm.epbs.business.model.view.enums;

public enum MemberImportTypeEnum {
    ;
}
