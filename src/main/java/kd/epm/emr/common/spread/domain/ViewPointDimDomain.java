package kd.epm.emr.common.spread.domain;

/** The viewpoint of a sheet or area: dimensions fixed to one member. */
public class ViewPointDimDomain extends Domain {
    private static final long serialVersionUID = 1L;
}
