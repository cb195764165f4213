// Stand-in for the host platform (kd.bos): the plug-in of the host's tree-and-list template page.
package kd.bos.form.plugin;

/** The page's tree is the control "treeview"; basedata controllers check for this plug-in as the source. A tree list of
 * a basedata asks the basedata's controller (forms.properties: {@code <entity>.basedatacontroller=<class>}) for its
 * filters when it is built. */
public class TemplateTreePlugin extends AbstractFormPlugin {
    private final TreeListView treeListView = new TreeListView();

    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        super.afterCreateNewData(e);
        kd.bos.form.FormShowParameter p = getView().getFormShowParameter();
        String entity = p instanceof kd.bos.list.ListShowParameter ? ((kd.bos.list.ListShowParameter) p).getBillFormId() : null;
        for (String c : entity == null ? java.util.Collections.<String>emptyList() : standin.Registry.plugins(entity + ".basedatacontroller")) {
            kd.bos.form.field.events.BaseDataCustomControllerEvent event = new kd.bos.form.field.events.BaseDataCustomControllerEvent(this);
            try {
                ((kd.bos.base.AbstractBasedataController) Class.forName(c).getDeclaredConstructor().newInstance()).buildBaseDataCoreFilter(event);
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException(c, x);
            }
            java.util.List<kd.bos.orm.query.QFilter> list = ((kd.bos.list.ListShowParameter) p).getListFilterParameter().getQFilters();
            for (kd.bos.orm.query.QFilter f : event.getQfilters()) {
                if (!list.contains(f)) {
                    list.add(f);
                }
            }
        }
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    /** The page's tree list: its model holds the parameters of the tree query. */
    public static class TreeListView implements java.io.Serializable {
        private final kd.bos.mvc.list.TreeListModel treeModel = new kd.bos.mvc.list.TreeListModel();

        public Object getTreeModel() {
            return treeModel;
        }
    }
}
