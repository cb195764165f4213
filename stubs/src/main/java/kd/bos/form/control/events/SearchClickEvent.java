// Stand-in for the host platform (kd.bos): control event of the in-memory form runtime.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/** A person searched in a filter container: the filter it built and the fast-filter values. */
public class SearchClickEvent extends EventObject {
    private final FilterParameter filterParameter;
    private final List<Map<String, List<Object>>> fastFilterValues;
    private final List<QFilter> fastQFilters = new ArrayList<>();

    public SearchClickEvent(Object source, FilterParameter filterParameter, List<Map<String, List<Object>>> fastFilterValues) {
        super(source);
        this.filterParameter = filterParameter;
        this.fastFilterValues = fastFilterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
