package kd.epm.emr.common.spread.domain;

/** The page dimensions of a sheet or area: one chosen member each. */
public class PageDimDomain extends Domain {
    private static final long serialVersionUID = 1L;
}
