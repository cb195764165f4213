/*
 * Report extension action whose execute only calls isEffectCell on the cell parameter and discards
 * the result.
 */
package kd.epm.emr.formplugin.report;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.epm.emr.model.CellInfoParameter;
import kd.sdk.epm.emr.report.IReportExtAction;

public class DefaultReportExtAction implements IReportExtAction {
    @Override
    public void execute(IFormView view, IPageCache pageCache, CellInfoParameter cellInfoParameter) {
        cellInfoParameter.isEffectCell();
    }
}
