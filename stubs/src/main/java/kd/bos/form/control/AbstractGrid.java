// Stand-in for the host platform (kd.bos): grid control of the in-memory form runtime: its page state and cell styles.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    protected final GridState entryState = new GridState();

    /** The page the grid shows (1-based) and the rows per page. */
    public static class GridState implements java.io.Serializable {
        private int currentPageIndex = 1;
        private int pageRows = 20;
        private String columnQFilter;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        /** The filters a person set on the column headers (a base64-serialized List of QFilter), or null. */
        public String getColumnQFilter() {
            return columnQFilter;
        }

        public void setColumnQFilter(String columnQFilter) {
            this.columnQFilter = columnQFilter;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }
    }

    public GridState getEntryState() {
        return entryState;
    }

    protected void client(String method, Object... args) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, method, args);
    }

    public void setCellStyle(List<CellStyle> styles) {
        List<Object> cells = new ArrayList<>();
        for (CellStyle s : styles) {
            cells.add(s.getRow() + ":" + s.getFieldKey() + ":" + s.getForeColor() + ":" + s.getBackColor());
        }
        client("setCellStyle", cells);
    }
}
