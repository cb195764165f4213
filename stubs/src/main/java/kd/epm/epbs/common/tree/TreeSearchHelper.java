// Stand-in for the maker's base-service module (kd.epm.epbs.common): finds the next (or previous) tree node whose text holds the search text.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class TreeSearchHelper {

    private final TreeView tree;
    private final String text;
    private boolean moveUp;

    public TreeSearchHelper(TreeView tree, String text) {
        this.tree = tree;
        this.text = text == null ? "" : text.toLowerCase(Locale.ENGLISH);
    }

    /** Searches backwards. */
    public TreeSearchHelper setMoveUp() {
        this.moveUp = true;
        return this;
    }

    /** Focuses and clicks the next match after the last one found for the same text; false when none matches. */
    public boolean search() {
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tree);
        List<TreeNode> matches = new ArrayList<>();
        collect(root, matches);
        if (matches.isEmpty()) {
            tree.getView().showTipNotification("没有找到匹配的节点。");
            return false;
        }
        IPageCache cache = tree.getView().getPageCache();
        String key = tree.getKey() + "_search_" + text;
        String last = cache.get(key);
        int index = last == null ? (moveUp ? matches.size() - 1 : 0)
                : Math.floorMod(Integer.parseInt(last) + (moveUp ? -1 : 1), matches.size());
        cache.put(key, String.valueOf(index));
        TreeNode node = matches.get(index);
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
        return true;
    }

    private void collect(TreeNode node, List<TreeNode> out) {
        if (node == null) {
            return;
        }
        if (node.getText() != null && node.getText().toLowerCase(Locale.ENGLISH).contains(text)) {
            out.add(node);
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, out));
        }
    }
}
