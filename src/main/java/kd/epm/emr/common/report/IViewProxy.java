package kd.epm.emr.common.report;

public interface IViewProxy {
}
