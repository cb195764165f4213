// Stand-in for the maker's base-service module (kd.epm.epbs.common): helpers for tree builders.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class TreeBuilderUtils {

    public static String getShowText(ShowTypeEnum showType, DynamicObject row) {
        return getShowText(showType, row.getString("number"), row.getString("name"));
    }

    static String getShowText(ShowTypeEnum showType, String number, String name) {
        if (showType == ShowTypeEnum.NUMBER) {
            return number;
        }
        if (showType == ShowTypeEnum.NUMNAME) {
            return number + " " + name;
        }
        return name;
    }

    /** Hangs every node of the map under the node whose id is its parent id; the map keeps only the nodes whose parent is
     * not in it (the tops of the trees). */
    public static void recursionTree(Map<String, List<TreeNode>> map, SimpleDynamicTreeBuilder<?> builder) {
        new ArrayList<>(map.keySet()).forEach(parentId -> attach(map.get(parentId), map, new HashSet<>()));
        Set<String> ids = new HashSet<>();
        map.values().forEach(nodes -> nodes.forEach(n -> ids.add(n.getId())));
        map.keySet().removeIf(ids::contains);
    }

    static void attach(List<TreeNode> nodes, Map<String, List<TreeNode>> map, Set<String> seen) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            if (!seen.add(node.getId())) {
                continue;
            }
            List<TreeNode> children = map.get(node.getId());
            if (children != null) {
                for (TreeNode c : children) {
                    if (node.getChildren() == null || !node.getChildren().contains(c)) {
                        node.addChild(c);
                    }
                }
                attach(children, map, seen);
            }
        }
    }

    /** Focuses and clicks the node with the id in the cached tree. */
    public static void refreshTree(TreeView treeView, String nodeId) {
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        TreeNode node = root == null || nodeId == null ? null : root.getTreeNode(nodeId);
        if (node != null) {
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }
}
