/*
 * In-memory form of a stored rule task. genObjectFromDynamicObject fills the header fields, then
 * turns ruleentry rows into nodes (their nodedetail sub-rows into details with JSON-parsed
 * RuleTaskConfig), flownoderelation rows into relations and paramentry rows into parameters. The
 * reference list is never filled by this load and keeps whatever it held. Getters return the live
 * lists, so changes through them change the entity.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A rule task (entity emr_rule_task_entity) with its flow nodes, relations, parameters and references. */
public class RuleTaskEntity implements Serializable {
    private Long id;
    private Long model;
    private Long domain;
    private String number;
    private String name;
    private String description;
    private String mergeType;
    private String flowStyle;
    /**
     * Nodes in stored row order.
     */
    private List<RuleTaskNode> ruleTaskNodeList = new ArrayList<>();
    /**
     * Edges refer to nodes by id through sourceNode and targetNode.
     */
    private List<RuleTaskNodeRelation> ruleTaskNodeRelationList = new ArrayList<>();
    private List<RuleTaskParam> ruleTaskParamList = new ArrayList<>();
    /**
     * Starts empty and is not touched by genObjectFromDynamicObject.
     */
    private List<RuleTaskRef> ruleTaskRefList = new ArrayList<>();

    /** Reads a stored task row into this object and returns it. */
    public Object genObjectFromDynamicObject(DynamicObject dyn) {
        // Each list below is replaced, not appended to, so calling this twice on one object does
        // not duplicate rows.
        id = dyn.getLong("id");
        model = dyn.getLong("model_id");
        domain = dyn.getLong("domain_id");
        number = dyn.getString("number");
        name = dyn.getString("name");
        description = dyn.getString("description");
        mergeType = dyn.getString("mergetype");
        flowStyle = dyn.getString("flowstyle");
        ruleTaskNodeList = new ArrayList<>();
        DynamicObjectCollection nodes = dyn.getDynamicObjectCollection("ruleentry");
        // A missing collection leaves the list empty.
        if (nodes != null) {
            for (DynamicObject row : nodes) {
                RuleTaskNode node = new RuleTaskNode();
                node.setId(row.getLong("id"));
                node.setName(row.getString("name"));
                node.setNumber(row.getString("number"));
                node.setDescription(row.getString("description"));
                node.setNodeType(row.getString("nodetype"));
                // Seq is set only here; nodes built from the flow control map leave it null.
                node.setSeq(row.getInt("seq"));
                // Each sub-row's nodedata is the id the detail belongs to: the node itself or, for
                // a container, a child.
                DynamicObjectCollection details = row.getDynamicObjectCollection("nodedetail");
                if (details != null) {
                    for (DynamicObject d : details) {
                        String property = d.getString("property");
                        // An empty or null property gives a null config, which validNode reports
                        // as a missing selection; malformed JSON throws and stops the load.
                        node.getDetail().add(new RuleTaskNodeDetail(d.getLong("nodedata"),
                                property == null || property.isEmpty() ? null : JSON.parseObject(property, RuleTaskConfig.class)));
                    }
                }
                ruleTaskNodeList.add(node);
            }
        }
        ruleTaskNodeRelationList = new ArrayList<>();
        // Edges are read apart from nodes, so an edge may name an id with no matching node;
        // nothing here checks it.
        DynamicObjectCollection relations = dyn.getDynamicObjectCollection("flownoderelation");
        if (relations != null) {
            for (DynamicObject row : relations) {
                RuleTaskNodeRelation relation = new RuleTaskNodeRelation();
                relation.setSourceNode(row.getLong("sourcenode"));
                relation.setTargetNode(row.getLong("targetnode"));
                // Kept as the raw stored value; nothing here interprets the condition.
                relation.setCondition(row.get("condition"));
                ruleTaskNodeRelationList.add(relation);
            }
        }
        ruleTaskParamList = new ArrayList<>();
        DynamicObjectCollection params = dyn.getDynamicObjectCollection("paramentry");
        // Each parameter row gives a dimension, a member, a member scope code and whether the
        // value is required.
        if (params != null) {
            for (DynamicObject row : params) {
                RuleTaskParam param = new RuleTaskParam();
                param.setDimension(row.getLong("dimension_id"));
                param.setMember(row.getLong("member"));
                param.setMemberScope(row.getInt("memberscope"));
                param.setRequire(row.getBoolean("require"));
                ruleTaskParamList.add(param);
            }
        }
        // Returns the same object typed as Object, so callers cast to RuleTaskEntity.
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDomain() {
        return domain;
    }

    public void setDomain(Long domain) {
        this.domain = domain;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMergeType() {
        return mergeType;
    }

    public void setMergeType(String mergeType) {
        this.mergeType = mergeType;
    }

    public String getFlowStyle() {
        return flowStyle;
    }

    public void setFlowStyle(String flowStyle) {
        this.flowStyle = flowStyle;
    }

    public List<RuleTaskNode> getRuleTaskNodeList() {
        return ruleTaskNodeList;
    }

    /**
     * Replaces the list object; later changes to the passed list show in the entity.
     */
    public void setRuleTaskNodeList(List<RuleTaskNode> ruleTaskNodeList) {
        this.ruleTaskNodeList = ruleTaskNodeList;
    }

    public List<RuleTaskNodeRelation> getRuleTaskNodeRelationList() {
        return ruleTaskNodeRelationList;
    }

    public void setRuleTaskNodeRelationList(List<RuleTaskNodeRelation> ruleTaskNodeRelationList) {
        this.ruleTaskNodeRelationList = ruleTaskNodeRelationList;
    }

    public List<RuleTaskParam> getRuleTaskParamList() {
        return ruleTaskParamList;
    }

    public void setRuleTaskParamList(List<RuleTaskParam> ruleTaskParamList) {
        this.ruleTaskParamList = ruleTaskParamList;
    }

    public List<RuleTaskRef> getRuleTaskRefList() {
        return ruleTaskRefList;
    }

    public void setRuleTaskRefList(List<RuleTaskRef> ruleTaskRefList) {
        this.ruleTaskRefList = ruleTaskRefList;
    }
}
