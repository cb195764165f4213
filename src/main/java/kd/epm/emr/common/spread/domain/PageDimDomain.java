package kd.epm.emr.common.spread.domain;

public class PageDimDomain {
}
