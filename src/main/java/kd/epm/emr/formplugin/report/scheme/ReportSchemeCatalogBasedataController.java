/*
 * Adjusts how a base-data lookup for report scheme catalogs queries its rows when the request
 * comes from a tree-style list plugin. It reuses the filters already set on the list's show
 * parameter, so the lookup is restricted the same way the list is. It also makes both the flat
 * list query and the tree model sort by the sequence field.
 */
package kd.epm.emr.formplugin.report.scheme;

import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.CollectionUtils;

public class ReportSchemeCatalogBasedataController extends AbstractBasedataController {
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        //树形列表：带入列表过滤条件，按顺序号排序并隐藏根节点
        if (event.getSource() instanceof TemplateTreePlugin) {
            FormShowParameter showParameter = ((TemplateTreePlugin) event.getSource()).getView().getFormShowParameter();
            if (showParameter instanceof ListShowParameter) {
                // The list's own QFilters are appended to the event's core filters; when the list
                // has none, the event filters are left as they were.
                List<QFilter> list = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                if (CollectionUtils.isNotEmpty(list)) {
                    event.getQfilters().addAll(list);
                }
                ((ListShowParameter) showParameter).getListFilterParameter().setOrderBy("sequence");
            }
            ((TreeView) ((TemplateTreePlugin) event.getSource()).getControl("treeview")).setRootVisible(false);
            ((TreeListModel) ((TemplateTreePlugin) event.getSource()).getTreeListView().getTreeModel())
                .getQueryParas().put("order", "sequence");
        }
    }
}
