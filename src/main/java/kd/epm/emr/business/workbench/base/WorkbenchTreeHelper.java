/*
 * Turns flat catalog rows into TreeNode trees and looks nodes up again. buildTrees links each row
 * to its parent by id in two passes, and findFocusNodeById searches the built roots one after
 * another. getBingNodeId gives the same id text that buildTrees uses for a node, so a dto can be
 * matched to its node.
 */
package kd.epm.emr.business.workbench.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.epm.emr.business.workbench.base.dto.WorkbenchTreeDto;

/** Catalog trees of the workbench: built from rows with id, parent, name; found again by node id. */
public class WorkbenchTreeHelper {

    /** The id of the tree node that shows the catalog. */
    public static String getBingNodeId(WorkbenchTreeDto dto) {
        // Example: a dto with id 42 gives "42", the text buildTrees uses as node id through
        // row.getString("id").
        return dto == null || dto.getId() == null ? null : String.valueOf(dto.getId());
    }

    /** The node with that id in any of the trees; null when the id is empty or not found. */
    public static TreeNode findFocusNodeById(List<TreeNode> roots, String focusNodeId) {
        // A blank id gives null at once instead of searching every tree.
        if (focusNodeId == null || focusNodeId.trim().isEmpty() || roots == null) {
            return null;
        }
        for (TreeNode root : roots) {
            // Each root's getTreeNode searches within that tree, and the first tree holding the id
            // wins.
            TreeNode node = root.getTreeNode(focusNodeId);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * The trees of the rows (in their order): a row whose parent is not among them is a root. Node
     * text is the field given; the roots are opened.
     */
    public static List<TreeNode> buildTrees(List<DynamicObject> rows, String textField) {
        // Sized at twice the row count so filling it does not need to grow the map.
        Map<Long, TreeNode> nodes = new HashMap<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            long parent = row.getLong("parent");
            // A parent of 0 marks a top row and is stored on the node as an empty parent id.
            nodes.put(row.getLong("id"), new TreeNode(parent == 0L ? "" : String.valueOf(parent), row.getString("id"), row.getString(textField)));
        }
        // A second pass is needed because a child row may come before its parent row, whose node
        // must already exist to take the child.
        List<TreeNode> roots = new ArrayList<>();
        for (DynamicObject row : rows) {
            TreeNode node = nodes.get(row.getLong("id"));
            TreeNode parent = nodes.get(row.getLong("parent"));
            // Example: rows 1 (parent 0), 2 (parent 1) and 3 (parent 9, not loaded) give roots 1
            // and 3, with 2 under 1. A row naming itself as parent also becomes a root, so it is
            // never its own child.
            if (parent == null || parent == node) {
                node.setIsOpened(true);
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return roots;
    }
}
