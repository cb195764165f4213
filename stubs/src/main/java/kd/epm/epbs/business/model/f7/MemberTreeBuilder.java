// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.f7): fills an F7's left tree with members, custom properties or variables.
package kd.epm.epbs.business.model.f7;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MemberTreeBuilder {
    enum Kind { MEMBER, PROPERTY, VAR }

    private final MemberF7Parameter param;
    private final Kind kind;

    MemberTreeBuilder(MemberF7Parameter param, Kind kind) {
        this.param = param;
        this.kind = kind;
    }

    public void buildTree(TreeView tree, IPageCache pageCache) {
        buildTree(tree, pageCache, null);
    }

    /** Replaces the tree's nodes; expanded node ids are collected into expandIds when given. */
    public void buildTree(TreeView tree, IPageCache pageCache, Set<String> expandIds) {
        TreeNode root = new TreeNode("", "0", kind.name().toLowerCase());
        Map<String, TreeNode> nodes = new HashMap<>();
        nodes.put("0", root);
        Iterable<DynamicObject> rows;
        if (kind == Kind.MEMBER) {
            rows = param.getData();
        } else {
            String entity = kind == Kind.PROPERTY ? "epbs_memberproperty" : "epbs_variable";
            rows = QueryServiceHelper.query(entity, "id,number,name", new QFilter[]{new QFilter("model", "=", param.getModelId()),
                    new QFilter("dimension", "=", param.getDimensionId())});
        }
        for (DynamicObject row : rows) {
            nodes.put(row.getString("id"), new TreeNode("0", row.getString("id"), row.getString("number") + " " + row.getString("name")));
        }
        for (DynamicObject row : rows) {
            TreeNode node = nodes.get(row.getString("id"));
            String parent = kind == Kind.MEMBER && row.getDataEntityType().getProperties().containsKey("parent") ? row.getString("parent") : "0";
            TreeNode parentNode = nodes.getOrDefault(parent, root);
            node.setParentid(parentNode.getId());
            parentNode.addChild(node);
            if (expandIds != null) {
                expandIds.add(parentNode.getId());
            }
        }
        tree.deleteAllNodes();
        tree.addNode(root);
        pageCache.put("f7tree_" + kind.name().toLowerCase(), String.valueOf(nodes.size() - 1));
    }
}
