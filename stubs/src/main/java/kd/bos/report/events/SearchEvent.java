// Stand-in for the host platform (kd.bos): a report's filter panel asked to search.
package kd.bos.report.events;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;

public class SearchEvent extends EventObject {
    private ReportQueryParam repotParam;

    public SearchEvent(Object source) {
        super(source);
    }

    public SearchEvent(Object source, ReportQueryParam repotParam) {
        super(source);
        this.repotParam = repotParam;
    }

    public ReportQueryParam getRepotParam() {
        return repotParam;
    }
}
