package kd.sdk.epm.emr.extplugin;

public interface IAfterReportBtnCommitExtPlugin {
}
