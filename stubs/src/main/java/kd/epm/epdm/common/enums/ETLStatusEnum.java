// Stand-in for the maker's data platform (kd.epm.epdm.common.enums): ETLStatusEnum.
package kd.epm.epdm.common.enums;

public enum ETLStatusEnum {
    ;
}
