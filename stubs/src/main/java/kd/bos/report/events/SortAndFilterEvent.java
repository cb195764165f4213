// Stand-in for the host platform (kd.bos): which report column may be sorted and filtered.
package kd.bos.report.events;

import java.util.EventObject;

public class SortAndFilterEvent extends EventObject {
    private final String columnKey;
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(Object source, String columnKey) {
        super(source);
        this.columnKey = columnKey;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
