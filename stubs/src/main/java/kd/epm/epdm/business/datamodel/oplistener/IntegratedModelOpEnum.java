// Stand-in for the maker's data platform (kd.epm.epdm.business.datamodel.oplistener): IntegratedModelOpEnum.
package kd.epm.epdm.business.datamodel.oplistener;

public enum IntegratedModelOpEnum {
    ;
}
