// Stand-in for the maker's base-service module (kd.epm.epbs.common): builds a tree view's nodes and keeps the root in the page cache.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public abstract class AbstractTreeBuilder<T extends TreeContext> {

    public static final String ROOT_ID = "0";
    protected T _cxt;
    protected TreeNode root;
    protected TreeView treeView;

    protected AbstractTreeBuilder() {
    }

    protected AbstractTreeBuilder(T cxt) {
        this._cxt = cxt;
    }

    public void setContext(T cxt) {
        this._cxt = cxt;
    }

    public TreeNode getRoot() {
        if (root == null) {
            root = createRoot();
        }
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    /** The root with its whole tree below it. */
    protected abstract TreeNode createRoot();

    /** Fills the tree view with the tree and caches the root. */
    public AbstractTreeBuilder<T> buildTree(TreeView tv) {
        this.treeView = tv;
        TreeNode r = getRoot();
        tv.deleteAllNodes();
        tv.setRootVisible(_cxt == null || _cxt.getTreeBooleanProp(TreePropEnum.TREEVIEW_RootVisible, true));
        tv.addNode(r);
        tv.expand(r.getId());
        cacheNode(tv, r);
        return this;
    }

    /** Caches the root for the tree view (search and checks read it), leaving the view's nodes as they are. */
    public void createTreeNode2Cache(TreeView tv) {
        this.treeView = tv;
        cacheNode(tv, getRoot());
    }

    /** Builds the tree and checks the nodes with the given ids again. */
    public AbstractTreeBuilder<T> buildTree(TreeView tv, Set<String> checkedIds) {
        buildTree(tv);
        List<TreeNode> nodes = new ArrayList<>();
        for (String id : checkedIds) {
            TreeNode n = getRoot().getTreeNode(id);
            if (n != null) {
                nodes.add(n);
            }
        }
        if (!nodes.isEmpty()) {
            tv.checkNodes(nodes);
        }
        return this;
    }

    /** Focuses and clicks the node the context names (else the root). */
    public void nodeClick() {
        if (treeView == null) {
            return;
        }
        TreeNode r = getRoot();
        TreeNode node = null;
        if (_cxt instanceof DynamicTreeContext) {
            DynamicTreeContext c = (DynamicTreeContext) _cxt;
            if (c.getFocusTreeId() != null) {
                node = r.getTreeNode(c.getFocusTreeId());
            }
            if (node == null && c.isClickFirstChild() && r.getChildren() != null && !r.getChildren().isEmpty()) {
                node = r.getChildren().get(0);
            }
        }
        if (node == null) {
            node = r;
        }
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    private static String cacheKey(TreeView tv) {
        return tv.getKey() + "_treeroot";
    }

    public static void cacheNode(TreeView tv, TreeNode root) {
        tv.getView().getPageCache().put(cacheKey(tv), ObjectSerialUtil.toByteSerialized(root));
    }

    /** The root cached by the last build of the tree view. */
    public static TreeNode getRootWithCache(TreeView tv) {
        return ObjectSerialUtil.deSerializedBytes(tv.getView().getPageCache().get(cacheKey(tv)));
    }

    /** The ids of every node below (and, if asked, of) the node. */
    public static List<String> getAllChildNodeIds(TreeNode node, boolean containSelf) {
        List<String> ids = new ArrayList<>();
        if (node == null) {
            return ids;
        }
        if (containSelf) {
            ids.add(node.getId());
        }
        if (node.getChildren() != null) {
            for (TreeNode c : node.getChildren()) {
                ids.addAll(getAllChildNodeIds(c, true));
            }
        }
        return ids;
    }
}
