// Stand-in for the maker's base-service module (kd.epm.epbs.common): marks a list whose left tree can be searched.
package kd.epm.epbs.common.tree;

public interface LeftTreeSearch {

    /** Focuses and clicks the next node (after the focused one, wrapping round) whose text contains the search text; nothing for an empty text or no match. */
    default void leftSearch(kd.bos.form.control.TreeView tv, String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        tv.getView().getPageCache().put("lefttreesearch_text", text);
        String key = text.trim().toLowerCase(java.util.Locale.ENGLISH);
        java.util.List<kd.bos.entity.tree.TreeNode> hits = new java.util.ArrayList<>();
        java.util.function.Consumer<kd.bos.entity.tree.TreeNode> match = n -> {
            if (n.getText() != null && n.getText().toLowerCase(java.util.Locale.ENGLISH).contains(key)) {
                hits.add(n);
            }
        };
        for (kd.bos.entity.tree.TreeNode root : tv.getRoots()) {
            match.accept(root);
            root.iterate(Integer.MAX_VALUE, match);
        }
        if (hits.isEmpty()) {
            return;
        }
        String focused = tv.getTreeState().getFocusNodeId();
        int at = 0;
        for (int i = 0; i < hits.size(); i++) {
            if (hits.get(i).getId().equals(focused)) {
                at = (i + 1) % hits.size();
            }
        }
        kd.bos.entity.tree.TreeNode next = hits.get(at);
        tv.focusNode(next);
        tv.treeNodeClick(next.getParentid(), next.getId());
    }

    /** Moves to the next (or, with next false, the previous) node matching the text last searched (wrapping round). */
    default void leftSearchNext(kd.bos.form.control.TreeView tv, boolean next) {
        String text = tv.getView().getPageCache().get("lefttreesearch_text");
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        String key = text.trim().toLowerCase(java.util.Locale.ENGLISH);
        java.util.List<kd.bos.entity.tree.TreeNode> hits = new java.util.ArrayList<>();
        java.util.function.Consumer<kd.bos.entity.tree.TreeNode> match = n -> {
            if (n.getText() != null && n.getText().toLowerCase(java.util.Locale.ENGLISH).contains(key)) {
                hits.add(n);
            }
        };
        for (kd.bos.entity.tree.TreeNode root : tv.getRoots()) {
            match.accept(root);
            root.iterate(Integer.MAX_VALUE, match);
        }
        if (hits.isEmpty()) {
            return;
        }
        String focused = tv.getTreeState().getFocusNodeId();
        int at = next ? 0 : hits.size() - 1;
        for (int i = 0; i < hits.size(); i++) {
            if (hits.get(i).getId().equals(focused)) {
                at = (i + (next ? 1 : hits.size() - 1)) % hits.size();
            }
        }
        kd.bos.entity.tree.TreeNode n = hits.get(at);
        tv.focusNode(n);
        tv.treeNodeClick(n.getParentid(), n.getId());
    }
}
