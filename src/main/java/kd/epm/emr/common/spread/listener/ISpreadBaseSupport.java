package kd.epm.emr.common.spread.listener;

public interface ISpreadBaseSupport {
}
