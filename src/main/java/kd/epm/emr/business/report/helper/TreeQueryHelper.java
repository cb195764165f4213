/*
 * Finds tree nodes whose text contains a search string, ignoring case, stepping forwards or
 * backwards from a remembered current node. Each search flattens the tree from the root with
 * TreeNode.iterate, finds the current node's position and walks the list circularly. A hit becomes
 * the new current node, so repeated calls step through successive matches.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** Searches a tree by text, down from the current node (in tree order) or up towards its start. */
public class TreeQueryHelper {
    /** Catalog nodes that are not real rows carry this prefix. */
    public static final String VIRTUAL_PREFIX = "virtual_";
    private final TreeNode root;
    /**
     * Starts at the root and is moved by setCurrentNode and by every successful search.
     */
    private TreeNode current;

    public TreeQueryHelper(TreeNode root) {
        this.root = root;
        this.current = root;
    }

    public static boolean isVirtualNode(String id) {
        return id == null || id.startsWith(VIRTUAL_PREFIX);
    }

    public void setCurrentNode(TreeNode node) {
        this.current = node == null ? root : node;
    }

    private List<TreeNode> flat() {
        List<TreeNode> list = new ArrayList<>();
        // Integer.MAX_VALUE as the depth takes every level, in the order iterate visits the nodes.
        root.iterate(Integer.MAX_VALUE, list::add);
        return list;
    }

    private static boolean hit(TreeNode n, String text) {
        // Nodes without text never match.
        return n.getText() != null && n.getText().toLowerCase().contains(text.toLowerCase());
    }

    /** The next node after the current one whose text holds the search text (wrapping to the start), or null. */
    public TreeNode querySubtree(String text) {
        List<TreeNode> list = flat();
        // A current node that is not in the tree gives -1, so the search starts at the first node.
        int from = list.indexOf(current);
        for (int k = 1; k <= list.size(); k++) {
            // Example with 5 nodes and the current node at index 3: k = 1..5 visits 4, 0, 1, 2, 3.
            // The current node is checked last, so it is returned again when it is the only match.
            TreeNode n = list.get((from + k + list.size()) % list.size());
            if (hit(n, text)) {
                current = n;
                return n;
            }
        }
        return null;
    }

    /** The previous node before the current one whose text holds the search text (wrapping to the end), or null. */
    public TreeNode queryUpwards(String text) {
        List<TreeNode> list = flat();
        int from = list.indexOf(current);
        for (int k = 1; k <= list.size(); k++) {
            // The double modulo keeps the index non-negative: with 5 nodes and the current node at
            // index 1, k = 1..5 visits 0, 4, 3, 2, 1.
            TreeNode n = list.get(((from - k) % list.size() + list.size()) % list.size());
            if (hit(n, text)) {
                current = n;
                return n;
            }
        }
        return null;
    }
}
