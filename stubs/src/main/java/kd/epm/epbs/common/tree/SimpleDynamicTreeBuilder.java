// Stand-in for the maker's base-service module (kd.epm.epbs.common): a tree of one entity's rows hung by their parent field.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimpleDynamicTreeBuilder<T extends DynamicTreeContext> extends AbstractTreeBuilder<T> {

    public SimpleDynamicTreeBuilder() {
    }

    public SimpleDynamicTreeBuilder(T cxt) {
        super(cxt);
    }

    /** The nodes by parent id. */
    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(_cxt.getBaseEntityId(), _cxt.getSelectFields(), _cxt.getqFilters(),
                _cxt.getOrderby())) {
            TreeNode node = new TreeNode(parentId(row.get("parent")), row.getString("id"),
                    TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
            node.setData(_cxt.getBaseEntityId());
            map.computeIfAbsent(node.getParentid(), k -> new ArrayList<>()).add(node);
        }
        new ArrayList<>(map.keySet()).forEach(parentId -> recursionTree(map.get(parentId), map));
        return map;
    }

    /** A node for a query row (id, parent, number, name). */
    protected TreeNode newTreeNode(Row row) {
        TreeNode node = new TreeNode(parentId(row.get("parent")), row.getString("id"),
                TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row.getString("number"), row.getString("name")));
        return node;
    }

    /** The parent id a parent value (an id or a referenced row) gives; none is the root. */
    static String parentId(Object parent) {
        long id = kd.epm.epbs.common.util.LongUtil.toLong(parent);
        return id == 0L ? ROOT_ID : String.valueOf(id);
    }

    /** Hangs under each node the nodes whose parent it is. */
    protected void recursionTree(List<TreeNode> nodes, Map<String, List<TreeNode>> map) {
        TreeBuilderUtils.attach(nodes, map, new HashSet<>());
    }

    /** Nodes whose parent is not a node hang under the root. */
    @Override
    protected TreeNode createRoot() {
        Map<String, List<TreeNode>> map = queryTreeNode();
        Set<String> ids = new HashSet<>();
        map.values().forEach(l -> l.forEach(n -> ids.add(n.getId())));
        TreeNode r = new TreeNode("", ROOT_ID, _cxt == null ? "" : _cxt.getRootName());
        r.setIsOpened(true);
        map.forEach((parentId, nodes) -> {
            if (!ids.contains(parentId)) {
                nodes.forEach(r::addChild);
            }
        });
        return r;
    }
}
