// Stand-in for the host platform (kd.bos): tree view control of the in-memory form runtime: keeps its nodes, the focused node and the checked
// nodes, sends node changes to the client and fires node clicks and checks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean rootVisible = true;

    /** What the client reports about the tree: the focused node and the checked (selected) nodes. */
    public static class TreeState implements java.io.Serializable {
        private Map<String, Object> focusNode;
        private final List<Object> selectedNodeIds = new ArrayList<>();
        private final Map<String, Map<String, Object>> checkedNodes = new LinkedHashMap<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        /** The ids of the selected (clicked) nodes. */
        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>();
            selectedNodeIds.forEach(id -> ids.add(id == null ? null : String.valueOf(id)));
            return ids;
        }

        /** The checked nodes (id, parentid, text each). */
        public List<Map<String, Object>> getCheckedNodes() {
            return new ArrayList<>(checkedNodes.values());
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodes.keySet());
        }

        private void focus(Map<String, Object> node) {
            focusNode = node;
            selectedNodeIds.clear();
            if (node != null) {
                selectedNodeIds.add(node.get("id"));
            }
        }
    }

    private void client(String method, Object... args) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, method, args);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void setRootVisible(boolean visible) {
        rootVisible = visible;
        client("setRootVisible", visible);
    }

    /** Adds a node (with its children) under its parent, or as a root. */
    public void addNode(TreeNode node) {
        TreeNode parent = find(node.getParentid());
        if (parent != null && parent != node) {
            parent.addChild(node);
        } else {
            roots.add(node);
        }
        client("addNode", node.toMap());
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.checkedNodes.clear();
        client("deleteAllNodes");
    }

    /** The root nodes shown (each with its children). */
    public List<TreeNode> getRoots() {
        return roots;
    }

    /** The node of the id among all nodes shown, or null. */
    public TreeNode find(String nodeId) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(nodeId);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    public void updateNode(TreeNode node) {
        TreeNode old = find(node.getId());
        if (old != null && old != node) {
            old.setText(node.getText());
            old.setParentid(node.getParentid());
            old.setChildren(node.getChildren());
        }
        client("updateNode", node.toMap());
    }

    public void updateNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            updateNode(n);
        }
    }

    public void focusNode(TreeNode node) {
        treeState.focus(focusMap(node));
        client("focus", node == null ? null : node.getId());
    }

    private Map<String, Object> focusMap(TreeNode node) {
        if (node == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", node.getId());
        m.put("parentid", node.getParentid());
        m.put("text", node.getText());
        return m;
    }

    public void expand(String nodeId) {
        client("expand", nodeId);
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            if (n != null) {
                treeState.checkedNodes.put(n.getId(), focusMap(n));
            }
        }
        client("checkNodes", treeState.getCheckedNodeIds());
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodes.keySet().removeAll(nodeIds);
        client("uncheckNodes", nodeIds);
    }

    public void uncheckNode(String nodeId) {
        treeState.checkedNodes.remove(nodeId);
        client("uncheckNode", nodeId);
    }

    /** Clicks a node from code: focuses it and fires treeNodeClick. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = find(nodeId);
        Map<String, Object> focus = node != null ? focusMap(node) : new LinkedHashMap<>();
        if (node == null) {
            focus.put("id", nodeId);
            focus.put("parentid", parentId);
        }
        treeState.focus(focus);
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(evt);
        }
    }

    /** A person clicks the node of the id. */
    public void fireTreeNodeClick(String nodeId) {
        TreeNode node = find(nodeId);
        record("nodeClick", nodeId);
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** A person checks (or unchecks) the node of the id. */
    public void fireTreeNodeCheck(String nodeId, boolean checked) {
        TreeNode node = find(nodeId);
        record(checked ? "nodeCheck" : "nodeUncheck", nodeId);
        if (checked) {
            Map<String, Object> m = node != null ? focusMap(node) : new LinkedHashMap<>();
            m.putIfAbsent("id", nodeId);
            treeState.checkedNodes.put(nodeId, m);
        } else {
            treeState.checkedNodes.remove(nodeId);
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
    }
}
