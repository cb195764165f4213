/*
 * Maps rules between the RuleBean model and stored rule rows, and also stores logic-level edits,
 * submission and status changes. Reading goes through fromDynamicObject and toLogic. Writing goes
 * through saveOneRule or updateOneRule, which fill defaults and then call write. write rebuilds
 * the logic rows and replaces the template assignments. Logic-level methods load the owning rule
 * by the logic's rule id, find the row whose id equals the logic id, and save the whole rule.
 * submitRules copies saved scripts into the committed fields that RuleHelper.createRules prefers
 * for normal runs.
 */
package kd.epm.emr.business.rules.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.util.Pair;

/**
 * Stores rules (emr_rule_entity): the rule row, one entryentity row per logic (segment_* fields, the
 * row id is the logic id) and the template assignments (emr_rule_assigntemplate).
 */
public class RuleSaveHelper {
    /**
     * RuleHelper queries this entity too, so its field names are shared across both helpers.
     */
    public static final String RULE_ENTITY = "emr_rule_entity";
    /**
     * Holds one row per template assigned to a rule, linked through its rule field.
     */
    public static final String ASSIGN_ENTITY = "emr_rule_assigntemplate";

    /** The rule bean of a stored rule row, with its logics and assigned templates. */
    public static RuleBean fromDynamicObject(DynamicObject rule) {
        RuleBean bean = new RuleBean();
        // A null row yields an empty bean instead of an exception.
        if (rule == null) {
            return bean;
        }
        bean.setId(rule.getString("id"));
        // References are read through their _id values and turned into text by idText, so the bean
        // holds every id as a string.
        bean.setModelId(idText(rule.get("model_id")));
        bean.setDomainId(idText(rule.get("domain_id")));
        bean.setNumber(rule.getString("number"));
        bean.setName(rule.getString("name"));
        bean.setDescription(rule.getString("description"));
        bean.setSourceType(rule.getString("sourcetype"));
        bean.setStatus(rule.getString("status"));
        bean.setRuleType(rule.getString("ruletype"));
        bean.setSequence(rule.getInt("sequence"));
        String categoryId = idText(rule.get("rulecategory_id"));
        bean.setCategoryId(categoryId);
        bean.setCategoryEntity("emr_rule_category");
        // Only a purely numeric category id is looked up. The name stays null when the category
        // row is missing.
        if (categoryId != null && categoryId.matches("\\d+")) {
            DynamicObject category = QueryServiceHelper.queryOne("emr_rule_category", "name", new QFilter[]{new QFilter("id", "=", Long.valueOf(categoryId))});
            bean.setCategoryName(category == null ? null : category.getString("name"));
        }
        List<RuleLogic> logics = new ArrayList<>();
        for (DynamicObject seg : rule.getDynamicObjectCollection("entryentity")) {
            // Logic rows are read in stored order, and each logic receives the rule id.
            logics.add(toLogic(seg, bean.getId()));
        }
        bean.setLogics(logics);
        List<Pair<Long, Long>> templates = new ArrayList<>();
        // Assignments are queried only for a rule with an id. Each assignment becomes a pair of
        // template and template group.
        if (bean.getId() != null) {
            for (DynamicObject a : QueryServiceHelper.query(ASSIGN_ENTITY, "template,templategroup", new QFilter[]{new QFilter("rule", "=", rule.getLong("id"))})) {
                templates.add(Pair.onePair(a.getLong("template"), a.getLong("templategroup")));
            }
        }
        bean.setTemplates(templates);
        // The LinkedHashSet keeps stored order and drops duplicate mapping ids.
        Set<String> mappingIds = new java.util.LinkedHashSet<>();
        for (DynamicObject m : rule.getDynamicObjectCollection("mappingids")) {
            mappingIds.add(idText(m.get("fbasedataid_id")));
        }
        bean.setShareMappingIds(mappingIds);
        return bean;
    }

    /** Inserts a new rule; the bean gets its id, sequence and logic ids. */
    public static void saveOneRule(RuleBean bean) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(RULE_ENTITY);
        // A numeric bean id becomes the new row's id. Any other value gets a freshly generated
        // global id.
        long id = bean.getId() != null && bean.getId().matches("\\d+") ? Long.parseLong(bean.getId()) : DB.genGlobalLongId();
        rule.set("id", id);
        rule.set("creator", RequestContext.get().getCurrUserId());
        rule.set("createtime", new Date());
        // A sequence of zero or less places the rule after every rule of the same model and
        // domain. With stored sequences 1, 4 and 2 the new rule gets 5; with none it gets 1.
        if (bean.getSequence() <= 0) {
            QFilter filter = new QFilter("model", "=", toLong(bean.getModelId())).and("domain", "=", toLong(bean.getDomainId()));
            int max = 0;
            for (DynamicObject r : QueryServiceHelper.query(RULE_ENTITY, "sequence", new QFilter[]{filter})) {
                max = Math.max(max, r.getInt("sequence"));
            }
            bean.setSequence(max + 1);
        }
        // A rule saved without a status starts enabled, and one without a source type is marked
        // manual.
        if (bean.getStatus() == null || bean.getStatus().isEmpty()) {
            bean.setStatus(RuleStatusEnum.ENABLE.getStatus());
        }
        if (bean.getSourceType() == null || bean.getSourceType().isEmpty()) {
            bean.setSourceType(RuleStatusEnum.RuleSourceTypeEnum.MANUAL.getValue());
        }
        // The id is written back before write, so the logics receive it as their rule id.
        bean.setId(String.valueOf(id));
        write(rule, bean);
    }

    /** Writes the bean over the stored rule of its id (inserts it when it is gone). */
    public static void updateOneRule(RuleBean bean) {
        // A missing id, or a rule that is no longer stored, falls back to an insert, which reuses
        // a numeric id.
        DynamicObject rule = bean.getId() == null ? null : BusinessDataServiceHelper.loadSingle(toLong(bean.getId()), RULE_ENTITY);
        if (rule == null) {
            saveOneRule(bean);
            return;
        }
        // An unset sequence or status keeps the stored value instead of taking the insert
        // defaults.
        if (bean.getSequence() <= 0) {
            bean.setSequence(rule.getInt("sequence"));
        }
        if (bean.getStatus() == null || bean.getStatus().isEmpty()) {
            bean.setStatus(rule.getString("status"));
        }
        write(rule, bean);
    }

    /**
     * Callers must already have set the bean's id, sequence and status. The logic rows are rebuilt
     * in bean order and the template assignments are replaced.
     */
    private static void write(DynamicObject rule, RuleBean bean) {
        rule.set("model", toLong(bean.getModelId()));
        rule.set("domain", toLong(bean.getDomainId()));
        rule.set("number", bean.getNumber());
        rule.set("name", bean.getName());
        rule.set("description", bean.getDescription());
        rule.set("sourcetype", bean.getSourceType());
        rule.set("status", bean.getStatus());
        rule.set("ruletype", bean.getRuleType());
        rule.set("rulecategory", toLong(bean.getCategoryId()));
        rule.set("sequence", bean.getSequence());
        rule.set("modifier", RequestContext.get().getCurrUserId());
        rule.set("modifytime", new Date());
        DynamicObjectCollection segs = rule.getDynamicObjectCollection("entryentity");
        // fillSegment never writes the committed scope, so it is saved here by logic id before the
        // rows are cleared. It is then restored onto the rebuilt row with the same id. A logic
        // with a new id gets no committed scope.
        Map<String, Object> commitScopes = new HashMap<>();
        for (DynamicObject old : segs) {
            commitScopes.put(old.getString("id"), old.get("segment_commitscope"));
        }
        segs.clear();
        int seq = 0;
        for (RuleLogic logic : bean.getLogics()) {
            // A non-numeric or missing logic id is replaced with a generated one. The new id is
            // set on the logic, so the caller sees it.
            if (logic.getId() == null || !logic.getId().matches("\\d+")) {
                logic.setId(String.valueOf(DB.genGlobalLongId()));
            }
            logic.setRuleId(bean.getId());
            DynamicObject seg = segs.addNew();
            // Row seq follows bean order from 0, whatever the logic's own sequence value is.
            fillSegment(seg, logic, seq++);
            seg.set("segment_commitscope", commitScopes.get(logic.getId()));
        }
        // A null set leaves the stored mapping references untouched, while an empty set clears
        // them.
        if (bean.getShareMappingIds() != null) {
            fillRefList(rule.getDynamicObjectCollection("mappingids"), bean.getShareMappingIds());
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // Assignments are deleted and recreated rather than compared, so afterwards the stored set
        // equals the bean's templates. An empty list removes them all.
        DeleteServiceHelper.delete(ASSIGN_ENTITY, new QFilter[]{new QFilter("rule", "=", rule.getLong("id"))});
        List<DynamicObject> assigns = new ArrayList<>();
        for (Pair<Long, Long> t : bean.getTemplates()) {
            DynamicObject a = BusinessDataServiceHelper.newDynamicObject(ASSIGN_ENTITY);
            a.set("rule", rule.getLong("id"));
            a.set("template", t.p1);
            a.set("templategroup", t.p2);
            a.set("executetype", "1");
            a.set("creator", RequestContext.get().getCurrUserId());
            a.set("createtime", new Date());
            assigns.add(a);
        }
        // The second save is skipped when there is nothing to assign.
        if (!assigns.isEmpty()) {
            SaveServiceHelper.save(assigns.toArray(new DynamicObject[0]));
        }
    }

    private static void fillSegment(DynamicObject seg, RuleLogic logic, int seq) {
        // The id must be numeric at this point. Every caller replaces a non-numeric id before
        // calling.
        seg.set("id", Long.parseLong(logic.getId()));
        seg.set("seq", seq);
        seg.set("segment_number", logic.getLogicCode());
        seg.set("segment_name", logic.getLogicName());
        // A null enable flag is stored as true.
        seg.set("segment_isenable", logic.getIsEnable() == null || logic.getIsEnable());
        // Scope and expressions are stored as JSON arrays. toLogic parses them back only when the
        // text starts with a bracket.
        seg.set("segment_scope", JSON.toJSONString(logic.getScope()));
        seg.set("segment_scopeshow", scopeShow(logic.getScope()));
        seg.set("segment_expressions", JSON.toJSONString(logic.getExpressions()));
        seg.set("segment_expression", logic.getScriptExpression());
        seg.set("segment_commitexpression", logic.getCommitScriptExpression());
        seg.set("segment_jsexpr", logic.getJsExpression());
        seg.set("segment_commitjsexpr", logic.getCommitJsExpression());
        // A logic without a display status is stored as SaveUnSubmit.
        RuleStatusEnum.RuleLogicStatusEnum status = logic.getDisplayStatus() == null ? RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit : logic.getDisplayStatus();
        seg.set("segment_status", status.getValue());
        seg.set("segment_modifier", RequestContext.get().getCurrUserId());
        seg.set("segment_modifytime", new Date());
    }

    private static RuleLogic toLogic(DynamicObject seg, String ruleId) {
        RuleLogic logic = new RuleLogic();
        logic.setId(seg.getString("id"));
        logic.setRuleId(ruleId);
        logic.setLogicCode(seg.getString("segment_number"));
        logic.setLogicName(seg.getString("segment_name"));
        logic.setSequence(seg.getString("seq"));
        // A row with no enable value reads as enabled, mirroring fillSegment.
        logic.setIsEnable(seg.get("segment_isenable") == null || seg.getBoolean("segment_isenable"));
        String scope = seg.getString("segment_scope");
        // Text that does not start with a bracket is not parsed, and the logic's scope is left as
        // RuleLogic builds it.
        if (scope != null && scope.startsWith("[")) {
            logic.setScope(JSON.parseArray(scope, RuleScopeDim.class));
        }
        String expressions = seg.getString("segment_expressions");
        if (expressions != null && expressions.startsWith("[")) {
            logic.setExpressions(JSON.parseArray(expressions, RuleExpressionItem.class));
        }
        logic.setScriptExpression(seg.getString("segment_expression"));
        logic.setCommitScriptExpression(seg.getString("segment_commitexpression"));
        logic.setJsExpression(seg.getString("segment_jsexpr"));
        logic.setCommitJsExpression(seg.getString("segment_commitjsexpr"));
        String status = seg.getString("segment_status");
        // A stored status that matches no enum value leaves the display status unset.
        for (RuleStatusEnum.RuleLogicStatusEnum e : RuleStatusEnum.RuleLogicStatusEnum.values()) {
            if (e.getValue().equals(status)) {
                logic.setDisplayStatus(e);
            }
        }
        return logic;
    }

    /** Writes the status of the rule (enable/disable). */
    public static void updateRuleStatus(Long ruleId, String status) {
        // An unknown rule id is ignored. Only the status and the modify time change.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, RULE_ENTITY);
        if (rule != null) {
            rule.set("status", status);
            rule.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{rule});
        }
    }

    /** True when the logic is stored in its rule. */
    public static boolean existRule(RuleLogic logic) {
        // Returns false when the rule cannot be loaded or the logic has no id.
        return findSegment(loadRule(logic), logic.getId()) != null;
    }

    /**
     * Removes the row of the logic's id from its rule and saves. With no rule or no matching row,
     * nothing is saved. The remaining rows keep their seq values, so gaps can appear.
     */
    public static void deleteOneRuleLogic(RuleLogic logic) {
        DynamicObject rule = loadRule(logic);
        DynamicObject seg = findSegment(rule, logic.getId());
        if (seg != null) {
            rule.getDynamicObjectCollection("entryentity").remove(seg);
            SaveServiceHelper.save(new DynamicObject[]{rule});
        }
    }

    /** Stores one logic in its rule (replacing the stored one of the same id). */
    public static void saveOneRuleLogic(RuleLogic logic) {
        DynamicObject rule = loadRule(logic);
        if (rule == null) {
            return;
        }
        DynamicObjectCollection segs = rule.getDynamicObjectCollection("entryentity");
        // The lookup runs before a new id is generated, so a logic without a numeric id is added
        // as a new row.
        DynamicObject seg = findSegment(rule, logic.getId());
        if (logic.getId() == null || !logic.getId().matches("\\d+")) {
            logic.setId(String.valueOf(DB.genGlobalLongId()));
        }
        // A new row's seq is its index after the append: with three existing rows it gets 3. An
        // existing row keeps its seq.
        fillSegment(seg == null ? segs.addNew() : seg, logic, seg == null ? segs.size() - 1 : seg.getInt("seq"));
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    /** Submits every logic of the rules: the saved scope and expressions become the committed ones. */
    public static void submitRules(List<Long> ruleIds) {
        // Loads only the id and the logic rows of the listed rules. Ids with no stored rule are
        // skipped.
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE_ENTITY, "id,entryentity", new QFilter[]{new QFilter("id", "in", ruleIds)});
        for (DynamicObject rule : rules) {
            for (DynamicObject seg : rule.getDynamicObjectCollection("entryentity")) {
                // The saved scope, script and JS become the committed versions that normal runs
                // prefer. Every logic is marked submitted, whatever its earlier status.
                seg.set("segment_commitscope", seg.get("segment_scope"));
                seg.set("segment_commitexpression", seg.get("segment_expression"));
                seg.set("segment_commitjsexpr", seg.get("segment_jsexpr"));
                seg.set("segment_status", RuleStatusEnum.RuleLogicStatusEnum.Submited.getValue());
            }
        }
        SaveServiceHelper.save(rules);
    }

    /** Refills a multi-select reference list (fbasedataid) with the ids. */
    public static void fillRefList(DynamicObjectCollection refList, Set<String> ids) {
        // A null list is ignored, while null ids only clear the list.
        if (refList == null) {
            return;
        }
        refList.clear();
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            // Null or non-numeric ids are skipped rather than stored.
            if (id != null && id.matches("\\d+")) {
                refList.addNew().set("fbasedataid", Long.valueOf(id));
            }
        }
    }

    private static DynamicObject loadRule(RuleLogic logic) {
        // A non-numeric or missing rule id returns null without a load.
        Long ruleId = toLong(logic.getRuleId());
        return ruleId == null ? null : BusinessDataServiceHelper.loadSingle(ruleId, RULE_ENTITY);
    }

    private static DynamicObject findSegment(DynamicObject rule, String logicId) {
        if (rule == null || logicId == null) {
            return null;
        }
        for (DynamicObject seg : rule.getDynamicObjectCollection("entryentity")) {
            // Ids are compared as text: the stored long's string form against the logic id.
            if (logicId.equals(seg.getString("id"))) {
                return seg;
            }
        }
        return null;
    }

    private static String scopeShow(List<RuleScopeDim> scope) {
        if (scope == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (RuleScopeDim d : scope) {
            List<String> members = new ArrayList<>();
            // Each dimension is shown as name:members, with names falling back to numbers, and
            // dimensions are joined by semicolons. For example, Entity with members E1 and E2 plus
            // Account with A1 gives Entity:E1,E2;Account:A1.
            d.getMembers().forEach(m -> members.add(m.getName() != null ? m.getName() : m.getNumber()));
            parts.add((d.getName() != null ? d.getName() : d.getNumber()) + ":" + String.join(",", members));
        }
        return String.join(";", parts);
    }

    /**
     * A reference object is reduced to its primary key before being turned into text. Null stays
     * null.
     */
    static String idText(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    /**
     * The text is trimmed and accepted only as an optional minus sign followed by digits. For
     * example, " 42 " gives 42, while "4.2" or an empty text gives null.
     */
    static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        String s = String.valueOf(v).trim();
        return s.matches("-?\\d+") ? Long.valueOf(s) : null;
    }
}
