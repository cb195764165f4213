// Stand-in for the maker's data platform (kd.epm.epdm.business.quota.enums): QuotaResTypeEnum.
package kd.epm.epdm.business.quota.enums;

public enum QuotaResTypeEnum {
    ;
}
