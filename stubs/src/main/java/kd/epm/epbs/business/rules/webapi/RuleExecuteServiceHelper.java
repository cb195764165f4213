// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.webapi): runs rules (checks and records each run in memory) and their parameter logs.
package kd.epm.epbs.business.rules.webapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.models.RuleParam;

/** A run is stored as a row of epbs_ruleexeclog; the answer maps the rule id to its error text (none: success). */
public class RuleExecuteServiceHelper {
    public static Map<Long, String> executeBizRules(Rules rule) {
        return executeBizRules(rule, new HashMap<>());
    }

    public static Map<Long, String> executeBizRules(Rules rule, BizRuleExecParam param) {
        Map<String, Object> params = new HashMap<>();
        params.put("bizRuleExecCommonParam", param.getCommonParam());
        return executeBizRules(rule, params);
    }

    /** Options: "bizRuleExecCommonParam" (the fixed dimension members), "ruleLogType". */
    public static Map<Long, String> executeBizRules(Rules rule, Map<String, Object> params) {
        Map<Long, String> errors = new HashMap<>();
        StringBuilder msg = new StringBuilder();
        List<RuleSegment> segments = rule.getSegments();
        if (segments.isEmpty() && (rule.getLogics() == null || rule.getLogics().isEmpty())) {
            msg.append("no rule logic to run");
        }
        for (RuleSegment s : segments) {
            if (s.getScript() == null || s.getScript().trim().isEmpty()) {
                msg.append(msg.length() == 0 ? "" : "; ").append(s.getName()).append(": empty script");
            }
        }
        Long ruleId = rule.getId() == null ? 0L : Long.valueOf(rule.getId());
        if (msg.length() > 0) {
            errors.put(ruleId, msg.toString());
        }
        Object common = params.get("bizRuleExecCommonParam");
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epbs_ruleexeclog");
        log.set("rule", ruleId);
        log.set("model", rule.getModelId());
        log.set("segments", segments.size());
        log.set("logtype", String.valueOf(params.get("ruleLogType")));
        log.set("params", common instanceof BizRuleExecParam.BizRuleExecCommonParam
                ? JSON.toJSONString(((BizRuleExecParam.BizRuleExecCommonParam) common).getParams()) : null);
        log.set("result", msg.length() == 0 ? "success" : msg.toString());
        log.set("user", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return errors;
    }

    public static void saveRuleTaskParamLog(Long modelId, Long taskId, Object input) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epbs_ruletask_paramlog");
        log.set("model", modelId);
        log.set("task", taskId);
        log.set("param", JSON.toJSONString(input));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** The parameter list of a run from its JSON text. */
    public static List<RuleParam> serializeRuleParam(String json) {
        return JSON.parseArray(json, RuleParam.class);
    }
}
