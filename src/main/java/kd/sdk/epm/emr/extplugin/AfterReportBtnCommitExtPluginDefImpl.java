/*
 * Default IAfterReportBtnCommitExtPlugin: extAfterBtnCommit ignores its list, so any list, even an
 * empty one, has no effect.
 */
package kd.sdk.epm.emr.extplugin;

import java.util.List;

import kd.sdk.epm.emr.model.ReportRecordParameter;

/** What happens when no extension is installed at this point: the reports stay as the status change left them. */
public class AfterReportBtnCommitExtPluginDefImpl implements IAfterReportBtnCommitExtPlugin {
    @Override
    public void extAfterBtnCommit(List<ReportRecordParameter> params) {
    }
}
