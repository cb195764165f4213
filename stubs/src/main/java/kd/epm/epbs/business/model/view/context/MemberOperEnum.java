// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.context): whether an import only adds rows or also updates them.
package kd.epm.epbs.business.model.view.context;

public enum MemberOperEnum {
    ADD, ADD_AND_UPDATE
}
