/*
 * Builds the tree in three steps when the root is created. First it loads all categories as loose
 * nodes, then links each under its parent category or the root, then hangs each rule under its
 * category or the root. Categories and rules are both queried with the context's filters and
 * ordered by id.
 */
package kd.epm.emr.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

/**
 * The rule categories (emr_rule_category, hung by parent) with the rules of the context's entity
 * under their category. Node data "type" is "category" or "rule".
 */
public class RuleCategoryTreeBuilder extends SimpleDynamicTreeBuilder<DynamicTreeContext> {
    public static final String CATEGORY_ENTITY = "emr_rule_category";

    public RuleCategoryTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    protected TreeNode createRoot() {
        TreeNode root = new TreeNode("", ROOT_ID, _cxt.getRootName());
        root.setIsOpened(true);
        // Insertion order keeps categories in id order while they are linked, so siblings come out
        // in id order.
        Map<String, TreeNode> categories = new LinkedHashMap<>();
        // Parent ids are kept apart until every category exists, so a child may come before its
        // parent in the query.
        Map<String, String> parents = new HashMap<>();
        for (DynamicObject c : QueryServiceHelper.query(CATEGORY_ENTITY, "id,number,name,parent", _cxt.getqFilters(), "id asc")) {
            TreeNode node = new TreeNode("", c.getString("id"), c.getString("name"));
            node.setData(type("category"));
            categories.put(node.getId(), node);
            // The parent may arrive as a row or as a plain value; parentOf turns both into an id
            // string.
            parents.put(node.getId(), parentOf(c.get("parent")));
        }
        categories.forEach((id, node) -> {
            // A parent id that is null or not among the loaded categories makes the category a
            // top-level node under the root.
            TreeNode parent = categories.get(parents.get(id));
            node.setParentid(parent == null ? ROOT_ID : parent.getId());
            (parent == null ? root : parent).addChild(node);
        });
        List<DynamicObject> rules = new ArrayList<>(QueryServiceHelper.query(_cxt.getBaseEntityId(), "id,number,name,rulecategory",
                _cxt.getqFilters(), "id asc"));
        for (DynamicObject r : rules) {
            // A rule whose category is empty or not loaded goes directly under the root.
            TreeNode category = categories.get(parentOf(r.get("rulecategory")));
            TreeNode node = new TreeNode(category == null ? ROOT_ID : category.getId(), r.getString("id"), r.getString("name"));
            node.setData(type("rule"));
            (category == null ? root : category).addChild(node);
        }
        return root;
    }

    /**
     * Returns the id text of a referenced row, the text of any other value, or null; for example,
     * a Long 12 gives "12".
     */
    private static String parentOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("id");
        }
        return value == null ? null : value.toString();
    }

    private static Map<String, Object> type(String type) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", type);
        return data;
    }
}
