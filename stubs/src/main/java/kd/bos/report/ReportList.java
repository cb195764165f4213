// Stand-in for the host platform (kd.bos): report list control of the in-memory form runtime: runs a query through the report's data plug-in
// (forms.properties: <formId>.control.<key>.dataplugin=<class>) and keeps its columns.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.AbstractGrid;
import standin.Registry;

public class ReportList extends AbstractGrid {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private boolean showCount = true;

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
        client("setShowCount", showCount);
    }

    /** Runs the query through the data plug-in and shows the rows it returns. */
    public void submitQuery(ReportQueryParam param) {
        String cls = Registry.control(view.getEntityId(), key + ".dataplugin");
        if (cls == null) {
            record("query", "no data plug-in");
            return;
        }
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            List<Object> shown = new ArrayList<>();
            try (DataSet ds = plugin.query(param, null)) {
                for (Row r : ds) {
                    List<Object> cells = new ArrayList<>();
                    for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                        cells.add(standin.Trace.show(r.get(i)));
                    }
                    shown.add(cells);
                }
            }
            record(showCount ? "rows" : "rowsWithoutCount", shown);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
