/*
 * Turns a stored rule into a runnable Rules object with one script segment per enabled logic. It
 * also checks run parameters against the dimensions of a business model domain and answers
 * category questions for the rule pages. createRules reads the rule through RuleSaveHelper, so it
 * relies on the field layout that RuleSaveHelper writes. checkRuleParam and isParamNeedFilterDyn
 * share the REQUIRED list of entity, year and period types. The category methods query the
 * category entity and the rule entity directly and keep no state between calls.
 */
package kd.epm.emr.business.rules.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.Pair;

/** Rule services the rule pages share: building a runnable rule, checking run parameters, categories. */
public class RuleHelper {
    /** Dimension types a rule run always needs a member of. */
    private static final DimTypeEnum[] REQUIRED = {DimTypeEnum.Entity, DimTypeEnum.Year, DimTypeEnum.Period};

    /**
     * The stored rule ready to run: one script segment per enabled logic. A debug run uses the
     * saved scripts, a normal run the submitted ones (falling back to the saved ones).
     */
    public static Rules createRules(Long modelId, Long ruleId, boolean isDebug) {
        // A null id skips the load and ends in the same not-found exception as a deleted rule.
        DynamicObject dyn = ruleId == null ? null : BusinessDataServiceHelper.loadSingle(ruleId, RuleSaveHelper.RULE_ENTITY);
        if (dyn == null) {
            throw new KDBizException(ResManager.loadKDString("规则不存在或已被删除。", "RuleHelper_0", "epm-emr-business"));
        }
        RuleBean bean = RuleSaveHelper.fromDynamicObject(dyn);
        Rules rules = new Rules();
        rules.setId(bean.getId());
        // An explicit model id overrides the stored one and is turned into text, because the bean
        // already holds ids as strings.
        rules.setModelId(modelId == null ? bean.getModelId() : String.valueOf(modelId));
        rules.setDomainId(bean.getDomainId());
        rules.setNumber(bean.getNumber());
        rules.setName(bean.getName());
        rules.setStatus(bean.getStatus());
        rules.setRuleType(bean.getRuleType());
        rules.setCategoryId(bean.getCategoryId());
        rules.setSequence(bean.getSequence());
        rules.setLogics(bean.getLogics());
        rules.setTemplates(bean.getTemplates());
        // seq counts only registered segments, so disabled logics leave no gaps. With logics A
        // (enabled), B (disabled) and C (enabled), A gets 0 and C gets 1.
        int seq = 0;
        for (RuleLogic logic : bean.getLogics()) {
            // Only an explicit FALSE disables a logic. A null flag counts as enabled, which
            // matches how RuleSaveHelper stores a null flag as true.
            if (Boolean.FALSE.equals(logic.getIsEnable())) {
                continue;
            }
            // first takes the first non-blank text in argument order. A debug run tries saved JS,
            // then the saved script. A normal run tries committed JS, committed script, saved JS,
            // then saved script. For example, if the committed JS is blank and a committed script
            // exists, the committed script wins even when saved JS is present.
            String script = isDebug ? first(logic.getJsExpression(), logic.getScriptExpression())
                    : first(logic.getCommitJsExpression(), logic.getCommitScriptExpression(), logic.getJsExpression(), logic.getScriptExpression());
            // When no stored text is found, the script is generated from the structured scope and
            // expressions. If both are empty, the segment is registered with a null script.
            if (script == null && (!logic.getScope().isEmpty() || !logic.getExpressions().isEmpty())) {
                script = RuleUtil.convertScope2Js(logic.getScope()) + System.lineSeparator() + RuleUtil.convertExpression2Js(logic.getExpressions());
            }
            // A logic id that is not numeric becomes a null segment id through toLong.
            rules.register(new RuleSegment(logic.getLogicName(), script, RuleSaveHelper.toLong(logic.getId()), seq++));
        }
        return rules;
    }

    /**
     * Returns the first argument that is neither null nor only whitespace, untrimmed. Returns null
     * when every argument is blank.
     */
    private static String first(String... values) {
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Every given parameter needs a member, and a domain's entity, year and period dimensions must
     * be given. Without parameters (a domain without dimensions) there is nothing to check.
     */
    public static void checkRuleParam(Long modelId, Object domainId, BizRuleExecParam param) {
        // With no parameter object, validation is skipped rather than failing.
        if (param == null) {
            return;
        }
        // The map is keyed by dimension number, and p1 of each pair holds the chosen member id. A
        // missing pair or a missing member id rejects the run and names that dimension.
        Map<String, Pair<Long, String>> params = param.getCommonParam().getParams();
        for (Map.Entry<String, Pair<Long, String>> e : params.entrySet()) {
            if (e.getValue() == null || e.getValue().p1 == null) {
                throw new KDBizException(ResManager.loadKDString("执行参数“%s”未选择成员。", "RuleHelper_1", "epm-emr-business", e.getKey()));
            }
        }
        // The domain may arrive as a loaded reference object or as a raw id. Either form is
        // reduced to a Long, and non-numeric input becomes null.
        Long domain = RuleSaveHelper.toLong(domainId instanceof DynamicObject ? ((DynamicObject) domainId).getPkValue() : domainId);
        // Without a model, a domain or a cached domain bean, no dimension rule can be checked, so
        // only the member check above applies.
        BizModelDomainBean domainBean = modelId == null || domain == null ? null : EmrModelCacheHelper.get(modelId).getBizModelDomainById(domain);
        if (domainBean == null) {
            return;
        }
        // Every dimension of each REQUIRED type in the domain must be a key in the parameter map.
        // For example, a domain with two entity dimensions needs both of their numbers present.
        for (DimTypeEnum type : REQUIRED) {
            for (DimensionBean dim : domainBean.getDimensionBeans(type)) {
                if (!params.containsKey(dim.getNumber())) {
                    throw new KDBizException(ResManager.loadKDString("执行参数缺少维度“%s”。", "RuleHelper_2", "epm-emr-business", dim.getNumber()));
                }
            }
        }
    }

    /** Run parameters of the required dimension types may not pick dynamically calculated members. */
    public static boolean isParamNeedFilterDyn(BizModelDomainBean domainBean, DimTypeEnum dimTypeEnum) {
        // Missing input never asks for filtering.
        if (domainBean == null || dimTypeEnum == null) {
            return false;
        }
        for (DimTypeEnum t : REQUIRED) {
            if (t == dimTypeEnum) {
                return true;
            }
        }
        // Beyond the REQUIRED types, scenario always needs filtering, and process needs it only in
        // a consolidation domain.
        return dimTypeEnum == DimTypeEnum.Scenario || (domainBean.isConsolidation() && dimTypeEnum == DimTypeEnum.Process);
    }

    /** For each rule id, the path of its category from the root ("Root/Child"). */
    public static Map<Long, String> getRuleCategoryDetailByIds(List<Long> ruleIds) {
        // The LinkedHashMap keeps the order in which the rule query returns rows. Ids with no
        // stored rule are absent from the result.
        Map<Long, String> result = new LinkedHashMap<>();
        if (ruleIds == null || ruleIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> categories = new HashMap<>();
        // All categories are loaded once into a map keyed by id, so each rule's path is walked in
        // memory without further queries.
        for (DynamicObject c : QueryServiceHelper.query("emr_rule_category", "id,name,parent", new QFilter[0])) {
            categories.put(c.getLong("id"), c);
        }
        for (DynamicObject rule : QueryServiceHelper.query(RuleSaveHelper.RULE_ENTITY, "id,rulecategory", new QFilter[]{new QFilter("id", "in", ruleIds)})) {
            List<String> names = new ArrayList<>();
            DynamicObject c = categories.get(rule.getLong("rulecategory"));
            // Walks from the rule's category up through parent ids, collecting names leaf-first.
            // An unknown parent ends the walk. The guard stops after 100 steps, so a parent cycle
            // cannot loop forever.
            for (int guard = 0; c != null && guard < 100; guard++) {
                names.add(c.getString("name"));
                c = categories.get(c.getLong("parent"));
            }
            // Reversing gives root-first order: leaf Child with parent Root collects [Child, Root]
            // and yields Root/Child. A rule without a category maps to an empty text.
            Collections.reverse(names);
            result.put(rule.getLong("id"), String.join("/", names));
        }
        return result;
    }

    /** The reason categories cannot be deleted (the rules still in them), or an empty text. */
    public static String checkDeleteRuleCategory(List<Long> categoryIds) {
        // An empty text means the categories may be deleted.
        if (categoryIds == null || categoryIds.isEmpty()) {
            return "";
        }
        List<String> rules = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query(RuleSaveHelper.RULE_ENTITY, "number,name", new QFilter[]{new QFilter("rulecategory", "in", categoryIds)})) {
            // Each blocking rule is listed as number_name, and the list is joined into the
            // localized message.
            rules.add(rule.getString("number") + "_" + rule.getString("name"));
        }
        return rules.isEmpty() ? "" : ResManager.loadKDString("分类下存在业务规则“%s”，不能删除。", "RuleHelper_3", "epm-emr-business", String.join("，", rules));
    }

    /** Opens the member range page of a field of a business model; its result comes back under the key. */
    public static void openFieldScopeForm(AbstractFormPlugin plugin, String caption, long modelId, Long bizModelId, String value, String key, Map<String, Object> customParams) {
        // The caller's parameters are copied first, so modelId, bizModelId and value set
        // afterwards replace any same-named caller entries.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("emr_rulefieldscope");
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParams(new HashMap<>(customParams));
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("bizModelId", bizModelId);
        param.setCustomParam("value", value);
        // The callback carries the key, so the calling plugin can tell which field the returned
        // range belongs to.
        param.setCloseCallBack(new CloseCallBack(plugin, key));
        plugin.getView().showForm(param);
    }
}
