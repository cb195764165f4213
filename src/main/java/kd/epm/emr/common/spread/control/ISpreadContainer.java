package kd.epm.emr.common.spread.control;

public interface ISpreadContainer {
}
