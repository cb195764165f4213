// Stand-in for the host platform (kd.bos): the filter panel of a report form: a search fires the search listeners and the report plug-ins' query
// events, and runs the query on the report list ("reportlistap").
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportFilter extends Container {
    private final List<SearchListener> searchListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addSearchListener(SearchListener l) {
        searchListeners.add(l);
    }

    public void addItemClickListener(ItemClickListener l) {
        itemClickListeners.add(l);
    }

    /** A click on the panel is a click on its search button. */
    @Override
    public void fireClick() {
        search();
    }

    /** A person clicks an item (button) of the panel. */
    public void fireItemClick(String itemKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, itemKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
    }

    private List<AbstractReportFormPlugin> plugins() {
        List<AbstractReportFormPlugin> out = new ArrayList<>();
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            for (IFormPlugin p : proxy.getPlugIns()) {
                if (p instanceof AbstractReportFormPlugin) {
                    out.add((AbstractReportFormPlugin) p);
                }
            }
        }
        return out;
    }

    /**
     * Searches: the query parameter takes the report's custom values and the head field values of the model;
     * search listeners, then verifyQuery (may stop), beforeQuery, the query on the report list, afterQuery.
     */
    public void search() {
        ReportQueryParam param = new ReportQueryParam();
        if (view.getFormShowParameter() instanceof ReportShowParameter) {
            param.getCustomParam().putAll(((ReportShowParameter) view.getFormShowParameter()).getQueryParam().getCustomParam());
        }
        for (Map.Entry<String, Object> e : view.getFormShowParameter().getCustomParams().entrySet()) {
            param.getCustomParam().putIfAbsent(e.getKey(), e.getValue());
        }
        DynamicObject head = getModel().getDataEntity();
        if (head != null) {
            for (IDataEntityProperty p : head.getDataEntityType().getProperties()) {
                Object v = head.get(p.getName());
                if (!(v instanceof java.util.Collection)) {
                    param.getFilter().addFilterItem(p.getName(), v);
                }
            }
        }
        SearchEvent evt = new SearchEvent(this, param);
        List<AbstractReportFormPlugin> plugins = plugins();
        for (AbstractReportFormPlugin p : plugins) {
            p.search(evt);
        }
        for (SearchListener l : new ArrayList<>(searchListeners)) {
            if (!plugins.contains(l)) {
                l.search(evt);
            }
        }
        for (AbstractReportFormPlugin p : plugins) {
            if (!p.verifyQuery(param)) {
                record("search", "stopped");
                return;
            }
        }
        for (AbstractReportFormPlugin p : plugins()) {
            p.beforeQuery(param);
        }
        ReportList list = view.getControl("reportlistap");
        list.submitQuery(param);
        for (AbstractReportFormPlugin p : plugins()) {
            p.afterQuery(param);
        }
    }
}
