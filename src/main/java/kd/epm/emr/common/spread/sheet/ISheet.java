package kd.epm.emr.common.spread.sheet;

public interface ISheet {
}
