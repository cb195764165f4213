/*
 * Builds a two-level tree in one pass when the root is created. One query loads the domains, then
 * one query per domain loads its business models, so n domains cost n+1 queries. Root and domain
 * nodes are opened, so those levels show expanded.
 */
package kd.epm.emr.common.tree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

/**
 * The business domains of a model (the context's entity and filters) with their business models
 * below them. Node data is a map whose "type" is "domian" for a domain and "bizmodel" for a
 * business model (with its "bizModelId"); a node's id is the row's id.
 */
public class EmrBizModelTreeBuilder extends SimpleDynamicTreeBuilder<DynamicTreeContext> {
    public static final String BIZMODEL_ENTITY = "emr_bizmodel";

    public EmrBizModelTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    protected TreeNode createRoot() {
        // The root has an empty parent id and the context's root name.
        TreeNode root = new TreeNode("", ROOT_ID, _cxt.getRootName());
        root.setIsOpened(true);
        for (DynamicObject domain : QueryServiceHelper.query(_cxt.getBaseEntityId(), "id,number,name",
                _cxt.getqFilters(), _cxt.getOrderby())) {
            String domainId = domain.getString("id");
            TreeNode domainNode = new TreeNode(ROOT_ID, domainId, domain.getString("name"));
            domainNode.setData(type("domian"));
            domainNode.setIsOpened(true);
            // Business models are matched on businessdomainid and ordered by id. The context's
            // filters and order apply only to the domain query, not here.
            for (DynamicObject bizModel : QueryServiceHelper.query(BIZMODEL_ENTITY, "id,number,name",
                    new QFilter[] {new QFilter("businessdomainid", "=", domain.getLong("id"))}, "id asc")) {
                // The model node's parent id is the domain's id, which ties it under its domain
                // node.
                TreeNode node = new TreeNode(domainId, bizModel.getString("id"), bizModel.getString("name"));
                Map<String, Object> data = type("bizmodel");
                // bizModelId holds the id as a Long, while the node id holds the same id as text.
                data.put("bizModelId", bizModel.getLong("id"));
                node.setData(data);
                domainNode.addChild(node);
            }
            root.addChild(domainNode);
        }
        return root;
    }

    private static Map<String, Object> type(String type) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", type);
        return data;
    }
}
