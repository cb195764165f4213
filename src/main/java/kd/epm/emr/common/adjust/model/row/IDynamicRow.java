package kd.epm.emr.common.adjust.model.row;

public interface IDynamicRow {
}
