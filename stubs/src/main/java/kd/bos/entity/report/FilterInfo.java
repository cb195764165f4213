// Stand-in for the host platform (kd.bos): the filter of a report query: the values of the filter panel's fields and extra head filters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements java.io.Serializable {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
