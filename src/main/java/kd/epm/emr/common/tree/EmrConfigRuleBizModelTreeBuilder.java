/*
 * Fills the root lazily. The first getRoot after the root is created runs the context's query once
 * and hangs every row under the root; later calls return the same filled root. createRoot resets
 * the flag, so a rebuilt root is filled again.
 */
package kd.epm.emr.common.tree;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;

/**
 * The data models a configured rule may use: the context's rows (one per business model, id the
 * data model) listed flat under the root the page sets (its domain).
 */
public class EmrConfigRuleBizModelTreeBuilder extends SimpleDynamicTreeBuilder<DynamicTreeContext> {
    /**
     * True once the current root has been handled, so the rows are never added twice to it.
     */
    private boolean filled;

    public EmrConfigRuleBizModelTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    public TreeNode getRoot() {
        TreeNode r = super.getRoot();
        if (!filled) {
            filled = true;
            // A root that already has children is left as it is.
            if (r.getChildren() == null || r.getChildren().isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query(_cxt.getBaseEntityId(), _cxt.getSelectFields(),
                        _cxt.getqFilters(), _cxt.getOrderby())) {
                    // Each node's parent id is the root's id, so all rows sit flat at one level.
                    TreeNode node = new TreeNode(r.getId(), row.getString("id"),
                            TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
                    // Node data is the row's type text, not a map.
                    node.setData(row.getString("type"));
                    r.addChild(node);
                }
            }
        }
        return r;
    }

    @Override
    protected TreeNode createRoot() {
        filled = false;
        return super.createRoot();
    }
}
