// Stand-in for the host platform (kd.bos): base of report form plug-ins: the query events of the report's filter panel.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** Whether the query may run (default: yes). */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** Which columns may be sorted and filtered. */
    public void setSortAndFilter(List<SortAndFilterEvent> events) {
    }
}
