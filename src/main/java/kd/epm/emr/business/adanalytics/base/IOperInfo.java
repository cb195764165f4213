package kd.epm.emr.business.adanalytics.base;

/** An operation the ad-hoc analysis query page sends to its sheet page. */
public interface IOperInfo {
}
