// Stand-in for the host platform (kd.bos): filter container (the filter panel above a list) of the in-memory form runtime: a search builds the
// filters from the values a person entered, fires the search listeners and refreshes the form's list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.events.CloseQueryByOrEvent;
import kd.bos.filter.events.CloseQueryByOrListener;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;

public class FilterContainer extends Container {
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> afterSearchClickListeners = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<CloseQueryByOrListener> queryByOrListeners = new ArrayList<>();
    private final Map<String, Object> context = new LinkedHashMap<>();
    private String billFormId;

    public void addSearchClickListener(SearchClickListener l) {
        searchClickListeners.add(l);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener l) {
        afterSearchClickListeners.add(l);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener l) {
        initListeners.add(l);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) {
        f7Listeners.add(l);
    }

    public void addQueryByOrListener(CloseQueryByOrListener l) {
        queryByOrListeners.add(l);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        context.put("billFormId", billFormId);
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId != null ? billFormId : view.getEntityId());
    }

    /** What the container shows: the entity and the filter mode. */
    public Map<String, Object> getContext() {
        return context;
    }

    public void setNeedShareScheme(boolean need) {
        context.put("needShareScheme", need);
    }

    /** Shows the filter of a mode (0 common, 1 scheme) and scheme. */
    public void switchFilterMode(int mode, String type, String schemeId) {
        context.put("filterMode", mode + ":" + type + ":" + schemeId);
        record("filterMode", context.get("filterMode"));
    }

    /** The container is set up: init listeners may change its columns; then whether it may join by "or". */
    public void fireInit(List<FilterColumn> commonColumns, List<FilterColumn> fastColumns, List<FilterColumn> schemeColumns) {
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this, commonColumns, fastColumns, schemeColumns);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(evt);
        }
        CloseQueryByOrEvent or = new CloseQueryByOrEvent(this);
        or.setQueryByOr(true);
        for (CloseQueryByOrListener l : new ArrayList<>(queryByOrListeners)) {
            l.setQueryByOr(or);
        }
        context.put("queryByOr", or.isQueryByOr());
    }

    /** A person opens the F7 of a filter field. */
    public void fireBeforeF7Select(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, 0, refEntityId, true);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerBeforeF7Select(evt);
        }
    }

    /**
     * A person searches with the values entered: each map has "FieldName", "Compare" and "Value" lists. The
     * filters go to the search listeners, then to the form's list ("billlistap"), which is refreshed.
     */
    public void fireSearchClick(List<Map<String, List<Object>>> values) {
        FilterBuilder fb = new FilterBuilder(getEntityType(), null, true);
        for (Map<String, List<Object>> v : values) {
            List<Object> field = v.get("FieldName");
            List<Object> compare = v.get("Compare");
            if (field != null && !field.isEmpty()) {
                fb.addFilterField(String.valueOf(field.get(0)), compare == null || compare.isEmpty() ? "=" : String.valueOf(compare.get(0)),
                        null, null, v.get("Value"), "");
            }
        }
        fb.buildFilter();
        FilterParameter fp = new FilterParameter(fb.getQFilters(), null);
        SearchClickEvent evt = new SearchClickEvent(this, fp, values);
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.click(evt);
        }
        fp.getQFilters().addAll(evt.getFastQFilters());
        if (view instanceof IListView) {
            BillList list = view.getControl("billlistap");
            list.setFilterParameter(fp);
            list.refresh();
        }
        for (AfterSearchClickListener l : new ArrayList<>(afterSearchClickListeners)) {
            l.click(evt);
        }
    }
}
