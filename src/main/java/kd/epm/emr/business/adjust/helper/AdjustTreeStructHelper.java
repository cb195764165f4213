/*
 * Builds TreeNode trees of subject dimension members from the member cache. One entry point starts
 * at a view's root. The other starts at the member an adjustment belongs to and falls back to the
 * view's root when that member is missing. Both recurse through toNode, which copies every
 * descendant.
 */
package kd.epm.emr.business.adjust.helper;

import kd.bos.entity.tree.TreeNode;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/** The entity tree adjustments are listed by: the members of a view of the subject dimension. */
public class AdjustTreeStructHelper {

    /** The whole view's tree from its root; a node with no id when the view has no members. */
    public static TreeNode initMainEntity(Long modelId, Long dimId, Long viewId, ShowTypeEnum showType, boolean expand, FilterOrgStructParam param) {
        MemberBean root = EpbsMemberCacheHelper.get(modelId, dimId).getRootMember(viewId);
        // "0" is the parent id of the top node; the empty placeholder means callers never receive
        // null.
        return root == null ? new TreeNode("0", "", "") : toNode(root, "0", showType, expand);
    }

    /** The tree under the subject member the adjustment belongs to. */
    public static TreeNode initMainEntity(Long modelId, Long dimId, Long viewId, Long belongOrgId, ShowTypeEnum showType, boolean expand, FilterOrgStructParam param) {
        MemberBean root = belongOrgId == null ? null : EpbsMemberCacheHelper.get(modelId, dimId).getMember(belongOrgId);
        // A null belongOrgId and an id not found in the cache both fall back to the view's whole
        // tree.
        return root == null ? initMainEntity(modelId, dimId, viewId, showType, expand, param) : toNode(root, "0", showType, expand);
    }

    private static TreeNode toNode(MemberBean m, String parentId, ShowTypeEnum showType, boolean expand) {
        // NUMBER shows the number, NAME the name, and any other show type both joined by a space,
        // e.g. "1001 Cash".
        String text = showType == ShowTypeEnum.NUMBER ? m.getNumber() : showType == ShowTypeEnum.NAME ? m.getNameString() : m.getNumber() + " " + m.getNameString();
        TreeNode node = new TreeNode(parentId, String.valueOf(m.getId()), text, m.getNumber());
        for (MemberBean c : m.getChildren()) {
            // Children take this node's id, which is the member id as text, as their parent id;
            // the recursion is as deep as the member tree.
            node.addChild(toNode(c, node.getId(), showType, expand));
        }
        return node;
    }
}
