/*
 * Runs business rules in two ways. executeBizRules finds the rules assigned to a template and runs
 * the enabled ones with one set of page members. executeRuleTask walks a rule task's nodes in
 * sequence and runs each enabled rule once per parameter set, and buildParams can build those sets
 * as a cross product. A task run writes a log row as running first, then finally as success,
 * failure or forced stop. All errors merge into one map keyed by rule id, so a later error for the
 * same rule replaces an earlier one.
 */
package kd.epm.emr.business.rules.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskRunningStatusEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfig;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskEntity;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskExecuteRequestParam;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.util.Pair;

/** Runs the app's business rules: the rules of a template on save, and rule tasks. */
public class EmrRuleExecuteServiceHelper {

    /** Runs the enabled rules assigned to the template with the page members; rule id to error of each failed rule. */
    public static Map<Long, String> executeBizRules(Long modelId, Long templateId, Map<String, Pair<Long, String>> dimMemMap) {
        Map<Long, String> errors = new LinkedHashMap<>();
        BizRuleExecParam param = new BizRuleExecParam();
        // Each page member becomes one common parameter of dimension, member id and member number.
        dimMemMap.forEach((dim, mem) -> param.addCommonParamPair(dim, mem.p1, mem.p2));
        // The linked set drops a rule assigned twice while keeping query order.
        Set<Long> ruleIds = new LinkedHashSet<>();
        for (DynamicObject a : QueryServiceHelper.query(RuleSaveHelper.ASSIGN_ENTITY, "rule", new QFilter[]{new QFilter("template", "=", templateId)})) {
            ruleIds.add(a.getLong("rule"));
        }
        for (Long ruleId : enabledRules(ruleIds)) {
            errors.putAll(RuleExecuteServiceHelper.executeBizRules(RuleHelper.createRules(modelId, ruleId, false), param));
        }
        return errors;
    }

    /** Runs each task once per parameter set; every run is logged in emr_rule_task_log. Rule id to error of each failed rule. */
    public static Map<Long, String> executeRuleTask(List<RuleTaskExecuteRequestParam> requests, List<BizRuleExecParam> params) {
        Map<Long, String> errors = new LinkedHashMap<>();
        for (RuleTaskExecuteRequestParam request : requests) {
            // With no parameter sets, the task runs once with a null param, so its rules still run
            // without common parameters.
            errors.putAll(runTask(request, params == null || params.isEmpty() ? Collections.singletonList(null) : params, 0));
        }
        return errors;
    }

    /** The parameter sets of a run: every combination of the chosen members (dimension number to (id, number) list). */
    public static List<BizRuleExecParam> buildParams(Map<String, List<Pair<Long, String>>> input) {
        // Starts from one empty combination, so null or empty input yields one parameter set with
        // no members.
        List<Map<String, Pair<Long, String>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        if (input != null) {
            // Each dimension multiplies the combination count by its member count: dimension A
            // with 2 members and B with 3 give 6 sets. A dimension with an empty list gives no
            // sets at all.
            for (Map.Entry<String, List<Pair<Long, String>>> e : input.entrySet()) {
                List<Map<String, Pair<Long, String>>> next = new ArrayList<>();
                for (Map<String, Pair<Long, String>> c : combos) {
                    for (Pair<Long, String> m : e.getValue()) {
                        // Copying leaves earlier combinations intact while each member extends its
                        // own copy.
                        Map<String, Pair<Long, String>> n = new LinkedHashMap<>(c);
                        n.put(e.getKey(), m);
                        next.add(n);
                    }
                }
                combos = next;
            }
        }
        List<BizRuleExecParam> params = new ArrayList<>();
        for (Map<String, Pair<Long, String>> c : combos) {
            BizRuleExecParam p = new BizRuleExecParam();
            c.forEach((dim, m) -> p.addCommonParamPair(dim, m.p1, m.p2));
            params.add(p);
        }
        return params;
    }

    private static Map<Long, String> runTask(RuleTaskExecuteRequestParam request, List<BizRuleExecParam> params, int depth) {
        Map<Long, String> errors = new LinkedHashMap<>();
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(request.getTaskId(), RuleTaskHelper.TASK_ENTITY);
        // A missing task, or nesting deeper than 10, returns no errors and writes no log. This
        // also ends a chain of tasks that call one another.
        if (dyn == null || depth > 10) {
            return errors;
        }
        RuleTaskEntity task = (RuleTaskEntity) new RuleTaskEntity().genObjectFromDynamicObject(dyn);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(RuleTaskHelper.LOG_ENTITY);
        log.set("ruletask", task.getId());
        log.set("model", task.getModel());
        log.set("domain", task.getDomain());
        log.set("status", RuleTaskRunningStatusEnum.RUNNING.getStatus());
        log.set("executor", RequestContext.get().getCurrUserId());
        log.set("starttime", new Date());
        // The log is saved before any rule runs, so its id already exists for the stop check and
        // for the request.
        SaveServiceHelper.save(new DynamicObject[]{log});
        request.setLogId(log.getLong("id"));
        boolean stopped = false;
        boolean finished = false;
        // finished is set only after every node completes. An exception leaves it false, so the
        // finally block logs a failure before the exception propagates.
        try {
        List<RuleTaskNode> nodes = new ArrayList<>(task.getRuleTaskNodeList());
        // Nodes without a sequence sort as 0. List.sort is stable, so equal sequences keep their
        // list order.
        nodes.sort(Comparator.comparing(n -> n.getSeq() == null ? 0 : n.getSeq()));
        for (RuleTaskNode node : nodes) {
            // The stop flag is checked only between nodes, so a node that has started runs all its
            // details first.
            if (RuleTaskHelper.isStop(log.getLong("id"))) {
                stopped = true;
                break;
            }
            for (RuleTaskNodeDetail detail : node.getDetail()) {
                RuleTaskConfig config = detail.getProperty();
                if (config == null) {
                    continue;
                }
                // Explicit rule ids come first, followed by the rules of the chosen categories in
                // sequence order. enabledRules later removes repeats.
                List<Long> ruleIds = new ArrayList<>(config.getRuleIds());
                if (!config.getRuleCategoryIds().isEmpty()) {
                    for (DynamicObject r : QueryServiceHelper.query(RuleSaveHelper.RULE_ENTITY, "id", new QFilter[]{
                            new QFilter("rulecategory", "in", config.getRuleCategoryIds())}, "sequence")) {
                        ruleIds.add(r.getLong("id"));
                    }
                }
                for (Long ruleId : enabledRules(ruleIds)) {
                    for (BizRuleExecParam param : params) {
                        // Options are built fresh for each run. A null param passes a null common
                        // parameter.
                        Map<String, Object> options = new LinkedHashMap<>();
                        options.put("bizRuleExecCommonParam", param == null ? null : param.getCommonParam());
                        options.put("ruleLogType", "ruletask");
                        errors.putAll(RuleExecuteServiceHelper.executeBizRules(RuleHelper.createRules(task.getModel(), ruleId, false), options));
                    }
                }
                // Sub-tasks run only from non-container nodes, one level deeper and with the same
                // parameter sets. Each writes its own log, and its errors merge into this map.
                if (config.getSubTaskId() != null && !RuleTaskNodeTypeEnum.CONTAINER.getType().equals(node.getNodeType())) {
                    errors.putAll(runTask(new RuleTaskExecuteRequestParam(config.getSubTaskId()), params, depth + 1));
                }
            }
        }
        finished = true;
        } finally {
        // The stop mark is removed whatever the outcome, so no stale stop stays behind for this
        // log id.
        RuleTaskHelper.removeStop(log.getLong("id"));
        // A stop outranks everything else. Otherwise success needs both no errors and a completed
        // walk, so an exception after error-free nodes still logs failure.
        log.set("status", stopped ? RuleTaskRunningStatusEnum.FORCE_STOP.getStatus()
                : errors.isEmpty() && finished ? RuleTaskRunningStatusEnum.SUCCESS.getStatus() : RuleTaskRunningStatusEnum.FAIL.getStatus());
        log.set("result", errors.isEmpty() && !stopped && finished);
        // The message is the stop text, or else every error text on its own line, which is empty
        // on success.
        log.set("message", stopped ? ResManager.loadKDString("任务已停止。", "EmrRuleExecuteServiceHelper_0", "epm-emr-business") : String.join(System.lineSeparator(), errors.values()));
        log.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        }
        return errors;
    }

    /**
     * Keeps only the ids of enabled rules, in the caller's order and without repeats: [5, 3, 5]
     * with rule 3 disabled gives [5].
     */
    private static List<Long> enabledRules(java.util.Collection<Long> ruleIds) {
        List<Long> ids = new ArrayList<>();
        // Empty input returns at once without querying.
        if (ruleIds.isEmpty()) {
            return ids;
        }
        Set<Long> enabled = new LinkedHashSet<>();
        for (DynamicObject r : QueryServiceHelper.query(RuleSaveHelper.RULE_ENTITY, "id", new QFilter[]{
                new QFilter("id", "in", ruleIds), new QFilter("status", "=", RuleStatusEnum.ENABLE.getStatus())})) {
            enabled.add(r.getLong("id"));
        }
        for (Long id : ruleIds) {
            if (enabled.contains(id) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
