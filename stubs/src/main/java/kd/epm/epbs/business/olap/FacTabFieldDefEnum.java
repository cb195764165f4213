// Stand-in for the maker's base-service module (kd.epm.epbs.business.olap): FacTabFieldDefEnum.
package kd.epm.epbs.business.olap;

public enum FacTabFieldDefEnum {
    ;
}
