/*
 * Builds the tree for a rule selector. It first queries category rows of the context's base
 * entity, then adds business rule rows from emr_rule_entity. Both steps put nodes into one map
 * from parent id to child nodes, and queryTreeNode extends that map recursively and returns it.
 * Each node carries a data map with id, number, name, a localized type label and the entity
 * number. Nodes are disabled according to the filterEntityNum custom parameter.
 */
package kd.epm.emr.formplugin.rules.base;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.StringUtils;

public class RuleTreeBuilder extends SimpleDynamicTreeBuilder<TplTreeF7Context> {

    /**
     *
     * 需要类目中不允许选择的节点
     */
    private static final Set<String> UN_SELECTED_NODES = Sets.newHashSet(
            EmrRuleConstant.CATEGORY_SYSTEM_NODE.toString(),
            EmrRuleConstant.CATEGORY_SYSTEM_CUSTOM_NODE.toString());

    protected Map<String, List<TreeNode>> queryTreeNode() {

        // key 父节点，值 下级树节点
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();

        // 主要任务查询并填充主表数据
        fillTreeNode(map, ((DynamicTreeContext) _cxt).getBaseEntityId(), ((DynamicTreeContext) _cxt).getSelectFields(),
                ((DynamicTreeContext) _cxt).getqFilters(), ((DynamicTreeContext) _cxt).getOrderby());

        // 如果有其他的，加其他的数据,如果需要再次查询请在这里做
        createTemplateEntityTree(map);
        // 递归增强，查询数据的子节点
        if (!map.isEmpty()) {
            // The loop walks a copy of the keys, so entries recursionTree may add to map do not
            // disturb the iteration; when both queries found nothing, the else branch hides the
            // root instead.
            new ArrayList<>(map.keySet()).forEach(parentId -> recursionTree(map.get(parentId), map));
        } else {
            ((DynamicTreeContext) _cxt).addTreeBooleanProp(false, TreePropEnum.TREEVIEW_RootVisible);
        }

        return map;
    }

    // 创建业务规则节点
    protected void createTemplateEntityTree(Map<String, List<TreeNode>> map) {
        // Rule nodes are only added when the context supplies a filter for them; without one the
        // tree holds categories only.
        QFilter ruleQfilter = ((TplTreeF7Context) _cxt).getEntityQfilter();
        if (ruleQfilter != null) {
            // The rulecategory id is aliased as parent so each rule hangs under its category node,
            // and rows come back in sequence order.
            DynamicObjectCollection ruleDoc = QueryServiceHelper.query("emr_rule_entity",
                    "id,number,name, rulecategory.id as parent", new QFilter[] {ruleQfilter},
                    "sequence");
            if (!ruleDoc.isEmpty()) {
                for (DynamicObject dyn : ruleDoc) {
                    TreeNode treeNode =
                            new TreeNode(dyn.getString("parent"), dyn.getString("id"), TreeBuilderUtils
                                    .getShowText(((DynamicTreeContext) _cxt).getShowTypeEnum(), dyn));
                    treeNode.setLongText(dyn.getString("number") + " " + dyn.getString("name"));
                    treeNode.setData(getData(treeNode.getId(), dyn.getString("number"), dyn.getString("name"),
                            "emr_rule_entity"));
                    // When the caller restricts selection to emr_rule_category, rule nodes are
                    // shown but cannot be picked.
                    treeNode.setDisabled("emr_rule_category".equals(
                            ((DynamicTreeContext) _cxt).getCustomParams().get("filterEntityNum")));
                    // Creates the child list for a parent on first use, so nodes keep their query
                    // order within each parent.
                    map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
                }
            }
        }
    }

    protected void fillTreeNode(Map<String, List<TreeNode>> map, String entityNumber, String fields, QFilter[] qf,
            String orderBy) {

        // try-with-resources closes the DataSet once every row has been read.
        try (DataSet ds = QueryServiceHelper.queryDataSet("q$" + entityNumber, entityNumber, fields, qf, orderBy)) {

            ds.iterator().forEachRemaining(row -> {
                TreeNode treeNode = newTreeNode(row);
                String filterEntityNum = (String) ((DynamicTreeContext) _cxt).getCustomParams().get("filterEntityNum");
                // 不允许选定的节点设置无效，或者跟指定的实体不是同一个类目实体，设置无效
                if (UN_SELECTED_NODES.contains(treeNode.getId())
                        || StringUtils.isNotEmpty(filterEntityNum) && !entityNumber.equals(filterEntityNum)) {
                    treeNode.setDisabled(true);
                }

                treeNode.setData(entityNumber);
                treeNode.setData(
                        getData(treeNode.getId(), row.getString("number"),
                                row.getString("name"),
                                entityNumber));
                map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
            });
        }

    }

    /**
     * The type label depends on the entity: emr_rule_category yields the localized category label
     * and any other entity the business rule label, while extfield keeps the entity number so the
     * two kinds of node can be told apart.
     */
    private Map<String, String> getData(String nodeId, String number, String name, String entityNum) {
        Map<String, String> result = new HashMap<>(16);
        result.put("id", nodeId);
        result.put("number", number);
        result.put("name", name);
        result.put("type","emr_rule_category".equals(entityNum)
                ? ResManager.loadKDString("规则分类","RuleTreeBuilder_1",
                "epm-emr-formplugin",new Object[0])
                : ResManager.loadKDString("业务规则","RuleTreeBuilder_2",
                "epm-emr-formplugin",new Object[0]));

        result.put("extfield", entityNum);
        return result;
    }

}
