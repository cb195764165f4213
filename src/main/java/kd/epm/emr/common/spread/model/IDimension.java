package kd.epm.emr.common.spread.model;

public interface IDimension {
}
