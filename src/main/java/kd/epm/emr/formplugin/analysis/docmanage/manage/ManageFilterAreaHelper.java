/*
 * Connects the document list's filter container to the emr_docmodel form and turns each search
 * into a list refresh. initialize must run before any search because it registers both listeners.
 * The first limits F7 lookups to the plugin's current model. The second merges the fast filters
 * and the filter-parameter filters and passes them to refreshBillList.
 */
package kd.epm.emr.formplugin.analysis.docmanage.manage;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.formplugin.analysis.docmanage.EmrDocumentManagePlugin;
import kd.epm.epbs.common.util.QFBuilder;

public class ManageFilterAreaHelper {

    private static final String FILTERCONTAINERAP = "filtercontainerap";

    public static void initialize(EmrDocumentManagePlugin plugin) {
        FilterContainer filtercontainerap = (FilterContainer) plugin.getControl(FILTERCONTAINERAP);
        filtercontainerap.setBillFormId("emr_docmodel");

        filtercontainerap.addBeforeF7SelectListener(f7evt -> {
            // The model id is read at each lookup rather than at registration, so a later model
            // switch still applies.
            f7evt.addCustomQFilter(new QFilter("model", "=", plugin.getModelId()));
        });

        filtercontainerap.addSearchClickListener((SearchClickEvent evt) -> {
            search(plugin, evt);
        });
    }
    
    public static void registerListener(EmrDocumentManagePlugin plugin) {
    	
    }

    private static void search(EmrDocumentManagePlugin plugin, SearchClickEvent evt) {
        QFBuilder qf = new QFBuilder();
        // 快速过滤插件中收集的公共过滤条件
        if (evt.getFastQFilters() != null) {
            qf.add(evt.getFastQFilters());
        }
        // F7过滤插件里添加的过滤条件
        if (evt.getFilterParameter().getQFilters() != null) {
            qf.add(evt.getFilterParameter().getQFilters());
        }
        plugin.refreshBillList(qf.toList());
    }

}
