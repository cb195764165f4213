// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.context): MemberOperEnum.
package kd.epm.epbs.business.model.view.context;

public enum MemberOperEnum {
    ;
}
