// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a list with a tree on its left that filters it.
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public abstract class AbstractTreeListF7Plugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /** Page cache key of the focused tree node. */
    public static final String NODE_ID = "treelist_focus_nodeid";
    private static final String TREE_VIEW = "treeviewap";

    /** What the left tree shows. */
    protected abstract DynamicTreeContext getDynamicTreeContext();

    protected AbstractTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        return new SimpleDynamicTreeBuilder(context);
    }

    private TreeView tree() {
        return getControl(TREE_VIEW);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (tree() != null) {
            tree().addTreeNodeClickListener(this);
        }
    }

    /** Rebuilds the left tree from getDynamicTreeContext and remembers its focused node. */
    public void initTree() {
        TreeView treeView = tree();
        if (treeView == null) {
            return;
        }
        treeView.deleteAllNodes();
        getTreeBuilder(getDynamicTreeContext()).buildTree(treeView);
        String focus = treeView.getTreeState().getFocusNodeId();
        if (focus != null) {
            getPageCache().put(NODE_ID, focus);
        }
    }

    /** A clicked node becomes the focus, and the list is reloaded for it. */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        getPageCache().put(NODE_ID, String.valueOf(evt.getNodeId()));
        if (getBillList() != null) {
            getBillList().refresh();
        }
    }

    public String getFocusNodeId() {
        String id = getPageCache().get(NODE_ID);
        if (id == null && tree() != null) {
            id = tree().getTreeState().getFocusNodeId();
        }
        return id;
    }

    /** The data the tree builder put on the node, or null when the node is not in the tree. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getNodeData(String nodeId) {
        TreeNode root = tree() == null ? null : AbstractTreeBuilder.getRootWithCache(tree());
        TreeNode node = root == null || nodeId == null ? null : root.getTreeNode(nodeId);
        return node == null ? null : (Map<String, Object>) node.getData();
    }
}
