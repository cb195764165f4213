// Stand-in for the maker's base-service module (kd.epm.epbs.common): what a data permission is assigned on.
package kd.epm.epbs.common.enums;

public enum AuthBizTypeEnum {
    DIM, BIZ, REF_MODEL
}
