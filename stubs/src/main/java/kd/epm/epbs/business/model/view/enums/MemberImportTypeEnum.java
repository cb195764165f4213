// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.enums): where imported members come from.
package kd.epm.epbs.business.model.view.enums;

public enum MemberImportTypeEnum {
    FILE
}
