/*
 * Overrides the parent's node query so that tree nodes come from the permission service's custom
 * result. That result is a map from parent id to child nodes. Each entry's list is passed through
 * recursionTree together with the whole map, and the map is then returned.
 */
package kd.epm.emr.formplugin.template.f7;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.emr.business.template.tree.TplTreeF7PermContext;
import kd.epm.epbs.business.permission.data.factory.BizPermFactory;

public class VersionTplPermTreeBuilder extends VersionTplTreeBuilder{

    public VersionTplPermTreeBuilder(TplTreeF7PermContext cxt) {
        super(cxt);
        // The root node has an empty parent id, the id "0" and the text "root".
        setRoot(new TreeNode("","0","root"));
    }

    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        TplTreeF7PermContext cxt = (TplTreeF7PermContext) _cxt;
        Map<String, List<TreeNode>> customResult = (Map) BizPermFactory.getInstance().getCustomResult(cxt.getPermContext(), null);
        ArrayList<String> keys = new ArrayList<>(customResult.keySet());
        keys.forEach(k -> recursionTree(customResult.get(k),customResult));
        return customResult;
    }
}
