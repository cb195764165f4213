/*
 * Adjusts the tree list shown by the template tree plugin. Filters from the list show parameter
 * are added to the base-data query, and ordering by "sequence" is set both on the list filter and
 * in the tree model's query parameters. The tree's root node is hidden. Events from any other
 * source are left untouched.
 */
package kd.epm.emr.formplugin.template;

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

public class TemplateCatalogBasedataController extends AbstractBasedataController {
    public TemplateCatalogBasedataController() {
    }

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        if (event.getSource() instanceof TemplateTreePlugin) {
            FormShowParameter showParameter = ((TemplateTreePlugin)event.getSource()).getView().getFormShowParameter();
            if (showParameter instanceof ListShowParameter) {
                List<QFilter> list = ((ListShowParameter)showParameter).getListFilterParameter().getQFilters();
                // A null or empty filter list adds nothing, but the ordering is still set.
                if (CollectionUtils.isNotEmpty(list)) {
                    event.getQfilters().addAll(list);
                }

                ((ListShowParameter)showParameter).getListFilterParameter().setOrderBy("sequence");
            }

            ((TreeView)((TemplateTreePlugin)event.getSource()).getControl("treeview")).setRootVisible(false);
            ((TreeListModel)((TemplateTreePlugin)event.getSource()).getTreeListView().getTreeModel()).getQueryParas().put("order", "sequence");

        }
    }
}
