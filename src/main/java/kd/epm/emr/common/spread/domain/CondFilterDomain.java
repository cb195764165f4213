package kd.epm.emr.common.spread.domain;

/** The conditions filtering the rows of a list area. */
public class CondFilterDomain extends Domain {
    private static final long serialVersionUID = 1L;
}
