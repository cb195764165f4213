// Stand-in for the host platform (kd.bos): base of report form plug-ins: the query events of the report's filter panel.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.events.SortAndFilterEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** The filter panel searched (before the query runs). */
    public void search(SearchEvent e) {
    }

    /** The filter panel took the values of a saved scheme. */
    public void afterSetModelValue(DynamicObject scheme) {
    }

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
