/*
 * Derives the control keys and captions the flow page needs, and takes the edit lock on a task
 * through MutexServiceHelper.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import java.util.Optional;

import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.epbs.common.util.Pair;

/** Small helpers of the rule task flow page: hidden keys, labels and the edit lock of a task. */
public class RuleTaskExecuteUtil {

    /** The hidden twin of a visible control, which keeps the stored value (e.g. taskmember_value). */
    public static String getHiddenControlKey(String controlKey) {
        return controlKey + "_value";
    }

    /** The id the edit lock of a task is taken on. */
    public static String generateMutexKey(Long taskId) {
        // A null id gives "null". buildMutexMessage in RuleTaskHelper parses lock keys back with
        // Long.valueOf, so this key must stay the plain decimal id.
        return String.valueOf(taskId);
    }

    /** The caption of the node content area for a node type; empty without a node. */
    public static String getLabelName(RuleTaskNodeTypeEnum nodeTypeEnum) {
        return nodeTypeEnum == null ? "" : nodeTypeEnum.getDesc();
    }

    /** Takes the edit lock of a task: p1 whether it is held now, p2 the refusal (empty when held). */
    public static Pair<Boolean, String> requestMutex(Long taskId) {
        Optional<String> refusal = MutexServiceHelper.requestMutex(generateMutexKey(taskId), RuleTaskHelper.TASK_ENTITY, "modify");
        // An empty Optional means the lock was granted, so p1 is true and p2 is "". Any refusal
        // text makes p1 false.
        return new Pair<>(!refusal.isPresent(), refusal.orElse(""));
    }
}
