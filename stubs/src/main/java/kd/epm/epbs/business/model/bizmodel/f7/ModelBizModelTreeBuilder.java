// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.f7): a tree of models with their business models.
package kd.epm.epbs.business.model.bizmodel.f7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

/** Model nodes hang under root "0"; business model nodes (id "bizmodel_" + id) under their model. */
public class ModelBizModelTreeBuilder extends SimpleDynamicTreeBuilder<ModelBizModelTreeContext> {
    /** Where the app keeps its business models. */
    private static final String BIZMODEL = "emr_bizmodel";

    public ModelBizModelTreeBuilder(ModelBizModelTreeContext cxt) {
        super(cxt);
    }

    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        return nodes(_cxt.getBaseEntityId(), _cxt.getModelQFilter(), _cxt.getBizModelQFilter());
    }

    private static Map<String, List<TreeNode>> nodes(String modelEntity, QFilter modelFilter, QFilter bizModelFilter) {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();
        List<Long> modelIds = new ArrayList<>();
        for (DynamicObject m : QueryServiceHelper.query(modelEntity, "id,number,name",
                modelFilter == null ? new QFilter[0] : new QFilter[]{modelFilter}, "number")) {
            modelIds.add(m.getLong("id"));
            map.computeIfAbsent("0", k -> new ArrayList<>()).add(new TreeNode("0", m.getString("id"), m.getString("name")));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "in", modelIds));
        if (bizModelFilter != null) {
            filters.add(bizModelFilter);
        }
        for (DynamicObject b : QueryServiceHelper.query(BIZMODEL, "id,number,name,model", filters.toArray(new QFilter[0]), "number")) {
            map.computeIfAbsent(b.getString("model"), k -> new ArrayList<>())
                    .add(new TreeNode(b.getString("model"), "bizmodel_" + b.getString("id"), b.getString("name")));
        }
        return map;
    }

    /** The root with every stored model and its business models. */
    public static TreeNode getRootWithCache(TreeView tree) {
        TreeNode root = new TreeNode("", "0", "root");
        Map<String, List<TreeNode>> map = nodes("epbs_model", null, null);
        for (TreeNode model : map.getOrDefault("0", new ArrayList<>())) {
            root.addChild(model);
            for (TreeNode biz : map.getOrDefault(model.getId(), new ArrayList<>())) {
                model.addChild(biz);
            }
        }
        return root;
    }
}
