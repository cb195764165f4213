package kd.epm.emr.business.adanalytics.base;

public interface IOperInfo {
}
