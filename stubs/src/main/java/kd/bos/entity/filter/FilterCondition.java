// Stand-in for the host platform (kd.bos): the rows of a filter grid.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements java.io.Serializable {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
