// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): rows of a business model data query.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BizResultDataSet implements Serializable {
    private final List<String> columns;
    private final List<Object[]> rows = new ArrayList<>();

    public BizResultDataSet(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /** The value of a column in a row, or null when the column is not selected. */
    public Object getValue(Object[] row, String column) {
        int i = columns.indexOf(column);
        return i < 0 ? null : row[i];
    }
}
