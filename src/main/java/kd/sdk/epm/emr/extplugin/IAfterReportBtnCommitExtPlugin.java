/*
 * Implementations get the list of ReportRecordParameter; the default implementation leaves it
 * untouched.
 */
package kd.sdk.epm.emr.extplugin;

import java.util.List;

import kd.sdk.epm.emr.model.ReportRecordParameter;

/** Extension point: runs after reports were submitted (their records given). */
public interface IAfterReportBtnCommitExtPlugin {
    void extAfterBtnCommit(List<ReportRecordParameter> params);
}
