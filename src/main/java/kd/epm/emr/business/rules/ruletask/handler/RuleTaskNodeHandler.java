package kd.epm.emr.business.rules.ruletask.handler;

import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;

/** Builds, checks and collects the references of one node type of a rule task flow. */
public interface RuleTaskNodeHandler {
    /** The node from the flow control's node map ({id, data:{type, label, number, desc, content, containerId}}). */
    RuleTaskNode buildNodeByNodeMap(Map<String, Object> curNodeMap, Map<Long, Map<String, Object>> allNodeMap);

    /** The reason the node cannot be saved, or an empty text. */
    String validNode(RuleTaskNode node);

    /** Adds the objects the node refers to. */
    void buildTaskRef(RuleTaskNode node, Set<RuleTaskRef> refs);
}
