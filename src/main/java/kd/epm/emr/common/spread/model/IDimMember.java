package kd.epm.emr.common.spread.model;

public interface IDimMember {
}
