/*
 * Supplies ReportCacheService with a tab's model when the page cache holds none, or when a rebuild
 * is forced.
 */
package kd.epm.emr.business.report.multi;

import kd.bos.form.IPageCache;
import kd.epm.emr.common.report.model.ReportTabInfo;

/** Builds the model of a report tab that is not in the page cache yet. */
public interface IReportTabModelDataProvider {
    ReportTabModel query4Cache(ReportTabInfo tab, IPageCache cache);
}
