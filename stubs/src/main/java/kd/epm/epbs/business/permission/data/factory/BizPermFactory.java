// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.factory): business data permissions grouped for trees.
package kd.epm.epbs.business.permission.data.factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.PermRows;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;

public class BizPermFactory {
    private static final BizPermFactory INSTANCE = new BizPermFactory();

    public static BizPermFactory getInstance() {
        return INSTANCE;
    }

    /** Catalog id -> tree nodes of the permitted list rows in it (all rows for a model manager). */
    public Map<String, List<TreeNode>> getCustomResult(PermContext<?> ctx, Collection<Long> catalogIds) {
        Map<String, List<TreeNode>> result = new HashMap<>();
        if (!(ctx instanceof BizTreeListPermContext)) {
            return result;
        }
        BizTreeListPermContext c = (BizTreeListPermContext) ctx;
        Map<Long, Integer> levels = PermRows.levels("epbs_bizperm", "entity", "dataid", c.getModelId(), c.getUserId(), c.getListEntity());
        QFilter filter = new QFilter("model", "=", c.getModelId());
        if (catalogIds != null) {
            filter = filter.and(new QFilter("catalog", "in", catalogIds));
        }
        for (DynamicObject row : QueryServiceHelper.query(c.getListEntity(), "id,number,name,catalog", new QFilter[]{filter})) {
            if (c.isAdmin() || PermRows.matches(c.getPermType(), levels.getOrDefault(row.getLong("id"), PermRows.NONE))) {
                String catalog = row.getString("catalog");
                result.computeIfAbsent(catalog, k -> new ArrayList<>()).add(new TreeNode(catalog, row.getString("id"), row.getString("name")));
            }
        }
        return result;
    }
}
