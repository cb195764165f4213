// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the left tree of a two-pane F7 (tree left, entries right).
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class AbstractLeftTreeF7Plugin<T extends DynamicTreeContext> extends AbstractBaseFormPlugin
        implements TreeNodeClickListener {

    public static final String TREE_VIEW = "treeviewap";
    /** Page cache key (of this page and of the parent page) holding the clicked node. */
    public static final String FOCUS_NODE = "left_tree_focus_node";

    protected abstract T getDynamicTreeContext();

    protected abstract AbstractTreeBuilder getTreeBuilder(T context);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(TREE_VIEW);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    /** The tree is built from the context when the page opens. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tree = getControl(TREE_VIEW);
        if (tree != null) {
            getTreeBuilder(getDynamicTreeContext()).buildTree(tree);
        }
    }

    /** The clicked node is shared with the parent page, where the entry pane reads it. */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        getPageCache().put(FOCUS_NODE, nodeId);
        if (getView().getParentView() != null) {
            getView().getParentView().getPageCache().put(FOCUS_NODE, nodeId);
        }
    }
}
