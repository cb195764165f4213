/*
 * Implementations get the list of ReportRecordParameter; the default implementation leaves it
 * untouched.
 */
package kd.sdk.epm.emr.extplugin;

import java.util.List;

import kd.sdk.epm.emr.model.ReportRecordParameter;

/** Extension point: runs after reports were marked complete (their records given). */
public interface IAfterReportBtnCompleteExtPlugin {
    void extAfterBtnComplete(List<ReportRecordParameter> params);
}
