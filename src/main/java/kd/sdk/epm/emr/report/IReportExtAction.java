/*
 * A single method: execute gets the view, its page cache and the cell, and returns nothing.
 */
package kd.sdk.epm.emr.report;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.epm.emr.model.CellInfoParameter;

/** Extension point: an action run on the report page for the selected cell. */
public interface IReportExtAction {
    void execute(IFormView view, IPageCache pageCache, CellInfoParameter cellInfoParameter);
}
