package kd.epm.emr.business.rules.articulationcheck.enums;

public enum MemberRangeTypeEnum {
    DETAIL, INBOUND, OUTBOUND;
}
