// Stand-in for the maker's base-service module (kd.epm.epbs.common): a flat tree: every row of the entity right under the root.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

public class NoParentDynamicTreeBuilder extends SimpleDynamicTreeBuilder<DynamicTreeContext> {

    public NoParentDynamicTreeBuilder(DynamicTreeContext cxt) {
        super(cxt);
    }

    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(_cxt.getBaseEntityId(), "id,number,name", _cxt.getqFilters(),
                _cxt.getOrderby())) {
            TreeNode node = new TreeNode(ROOT_ID, row.getString("id"), TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
            node.setData(_cxt.getBaseEntityId());
            nodes.add(node);
        }
        map.put(ROOT_ID, nodes);
        return map;
    }
}
