// Stand-in for the host platform (kd.bos): the plug-in of the host's tree-and-list template page.
package kd.bos.form.plugin;

/** The page's tree is the control "treeview"; basedata controllers check for this plug-in as the source. */
public class TemplateTreePlugin extends AbstractFormPlugin {
    private final TreeListView treeListView = new TreeListView();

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
