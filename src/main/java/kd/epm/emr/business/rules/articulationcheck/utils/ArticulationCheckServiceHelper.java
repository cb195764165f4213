/*
 * Evaluates articulation check rules for reports and records the outcomes. A single report is
 * checked from the form through execCheckUp; a list selection goes through checkUp,
 * createCheckTask and the job class back into checkContexts; check evaluates records without
 * saving. All paths meet in checkRule, which computes each side through side, value and Arith and
 * compares the difference within the tolerance. Rules per template are cached in TEMPLATE_RULES
 * per model, business model and scheme, so any change to rules must be followed by
 * removeTemplateReportMap or checks keep using the old rule list.
 */
package kd.epm.emr.business.rules.articulationcheck.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKCheckEffectEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKFormulaStatusEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkResultTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkSourceEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.task.ChkCheckTask;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.CalMember;
import kd.epm.epbs.business.rules.support.formulas.FormulaPoolManager;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * Runs articulation checks. A rule (emr_artcheck) of a report scheme applies to its templates; for
 * one report (its members per dimension number) each V formula sums the metric of its business
 * model's rows (entity = the model's form, fields by lower-case number, dimension fields holding
 * member numbers) matching the formula's members and, for dimensions the formula leaves open, the
 * report's members. The two sides are compared within the rule's tolerance; the outcome is kept
 * as a check report row (emr_artcheckrpt) per rule and main dimension member.
 */
public class ArticulationCheckServiceHelper {
    public static final String RULE = "emr_artcheck";
    public static final String REPORT = "emr_artcheckrpt";
    /**
     * Keyed by the model, business model and scheme ids joined with "|"; being a concurrent map,
     * computeIfAbsent builds an entry at most once per key while other keys are read.
     */
    private static final Map<String, Map<Long, List<Long>>> TEMPLATE_RULES = new java.util.concurrent.ConcurrentHashMap<>();

    private ArticulationCheckServiceHelper() {
    }

    /** Forgets the template-to-rules map kept for a model, business model and scheme (rules changed). */
    public static void removeTemplateReportMap(long modelId, Long businessModelId, Long schemeId) {
        // Builds the key exactly as templateRules does; the entry is only dropped when all three
        // parts match.
        TEMPLATE_RULES.remove(modelId + "|" + businessModelId + "|" + schemeId);
    }

    /** The enabled rules of a scheme per template id (kept until removeTemplateReportMap). */
    static Map<Long, List<Long>> templateRules(long modelId, Long businessModelId, Long schemeId) {
        // Built on first use per key and never refreshed by itself.
        return TEMPLATE_RULES.computeIfAbsent(modelId + "|" + businessModelId + "|" + schemeId, k -> {
            Map<Long, List<Long>> map = new HashMap<>();
            QFilter f = new QFilter("model", "=", modelId).and("reportscheme", "=", schemeId)
                    .and("status", "=", CHKFormulaStatusEnum.enable.getIndex());
            // A null or zero business model leaves the business model unfiltered, so every enabled
            // rule of the scheme counts.
            if (businessModelId != null && businessModelId != 0L) {
                f.and("businessmodel", "=", businessModelId);
            }
            // The multi-template field yields one row per rule and template, so a rule with three
            // templates appears under each of the three.
            for (DynamicObject r : QueryServiceHelper.query(RULE, "id,multitemplate.fbasedataid", new QFilter[]{f})) {
                long tpl = r.getLong("multitemplate.fbasedataid");
                List<Long> ids = map.computeIfAbsent(tpl, t -> new ArrayList<>());
                // Guards against the same rule being listed twice under one template.
                if (!ids.contains(r.getLong("id"))) {
                    ids.add(r.getLong("id"));
                }
            }
            return map;
        });
    }

    /** The business model of a report scheme. */
    public static Long getBusinessId(long modelId, Long schemeId) {
        // A null scheme skips the query; a null scheme or one not found gives 0.
        DynamicObject scheme = schemeId == null ? null : QueryServiceHelper.queryOne("emr_rptscheme", "id,businessmodel",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        return scheme == null ? 0L : scheme.getLong("businessmodel");
    }

    /** The rules applying to the templates (and to every version of their groups). */
    public static List<Long> getFormulaSettingIdsByNum(List<Long> templateIds, long modelId) {
        List<Long> ids = new ArrayList<>();
        // Widens the templates to every version of their groups before matching rules.
        List<Long> tpls = ArticulationCheckHelper.getTemplateIds(templateIds);
        for (DynamicObject r : QueryServiceHelper.query(RULE, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("multitemplate.fbasedataid", "in", tpls)})) {
            // Each rule is collected once even when it matches several templates.
            if (!ids.contains(r.getLong("id"))) {
                ids.add(r.getLong("id"));
            }
        }
        return ids;
    }

    /** A text formula holds no V formula (nothing to compute). */
    public static boolean isText(String formula) {
        return ChkFormulaServiceHelper.getVList(formula).isEmpty();
    }

    /** The formulas of a checked expression: its V formulas, when the expression compares or judges. */
    public static FormulaPoolManager getPoolMng(String expr) {
        FormulaPoolManager pool = new FormulaPoolManager();
        // Quoted text is cut out before looking for operators, so a condition such as "=2024"
        // inside a V formula argument is not taken as a comparison.
        String outside = expr == null ? "" : expr.replaceAll("\"[^\"]*\"", "");
        // Without a comparison operator or judge form the pool stays empty.
        if (outside.matches(".*(>=|<=|<>|!=|=|>|<).*") || ChkFormulaServiceHelper.isJudgeFormula(expr)) {
            for (IFormula f : ChkFormulaServiceHelper.getIFormulaList(expr, "V")) {
                pool.add(f);
            }
        }
        return pool;
    }

    /** For a dimension with several fields in the business model, the field the formulas use (the first by number). */
    public static Map<Long, String> buildDimId2SelectedField(Map<String, IBizModelDim> bizModelDimMap) {
        Map<Long, List<String>> byDim = new HashMap<>();
        // The TreeMap sorts field numbers, so the chosen field of a dimension is the lowest in
        // string order, e.g. fields "entity2" and "entity1" pick "entity1".
        new TreeMap<>(bizModelDimMap).forEach((k, d) -> {
            // Fields without a positive dimension id are ignored.
            if (d.getDimensionId() != null && d.getDimensionId() > 0) {
                byDim.computeIfAbsent(d.getDimensionId(), x -> new ArrayList<>()).add(k);
            }
        });
        Map<Long, String> map = new HashMap<>();
        byDim.forEach((dim, fields) -> {
            // Only dimensions with more than one field get an entry; a single-field dimension
            // needs no choice.
            if (fields.size() > 1) {
                map.put(dim, fields.get(0));
            }
        });
        return map;
    }

    /**
     * The members a check of a report uses when the main dimension member converts currency: the
     * currency field takes the main member's default currency (its "currency" property), others keep theirs.
     */
    public static Map<String, Long> getDcMap(long modelId, String mainDimNum, Long mainMemberId, Map<String, Long> tempDimInfos, Map<String, Long> memberMap) {
        Map<String, Long> map = new HashMap<>();
        // Without a main member there is nothing to convert, so the map is empty.
        if (mainMemberId == null) {
            return map;
        }
        DynamicObject member = QueryServiceHelper.queryOne("epbs_entitymembertree", "id,currency", new QFilter[]{new QFilter("id", "=", mainMemberId)});
        // A zero currency on the member also leaves the map empty.
        if (member != null && member.getLong("currency") != 0L) {
            // Every field key of the template whose name contains "currency" in any letter case
            // gets the member's currency id.
            tempDimInfos.keySet().stream().filter(k -> k != null && k.toLowerCase(java.util.Locale.ENGLISH).contains("currency"))
                    .forEach(k -> map.put(k, member.getLong("currency")));
        }
        return map;
    }

    /** The value of one V formula for a report's members (dimension number to member number). */
    public static BigDecimal value(long modelId, String vFormula, Map<String, String> reportMembers) {
        // The parsed formula gives the business model number, the optional metric and the members
        // it fixes per dimension number.
        ChkFormulaServiceHelper.Formula f = ChkFormulaServiceHelper.VFormulaParser.parseVFormula(vFormula);
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        BizModelBean biz = cache.getBizModelByNum(f.getBizModel());
        // An unknown business model counts as zero rather than an error.
        if (biz == null) {
            return BigDecimal.ZERO;
        }
        // Without a metric the column "value" is summed; the metric name is lower-cased to match
        // the field.
        String metric = f.getMetric() == null ? "value" : f.getMetric().toLowerCase(java.util.Locale.ENGLISH);
        List<QFilter> filters = new ArrayList<>();
        for (IBizModelDim d : biz.getBizModelDimCollection()) {
            // Metric dimensions add no filter.
            if (d.isMetric()) {
                continue;
            }
            String member = f.getFormulas().get(d.getNumber());
            // A dimension the formula leaves open takes the report's member, looked up by the
            // dimension's number, not the field's; a field without a dimension stays open and is
            // summed over.
            if (member == null && d.getDimensionId() != null && d.getDimensionId() > 0 && d.getDimensionBean() != null) {
                member = reportMembers.get(d.getDimensionBean().getNumber());
            }
            if (member != null) {
                Pair<kd.epm.emr.business.rules.articulationcheck.enums.CHKConditionTypeEnum, String> cond =
                        kd.epm.emr.business.rules.articulationcheck.enums.CHKConditionTypeEnum.getCodeValueByExpression(member);
                String field = d.getNumber().toLowerCase(java.util.Locale.ENGLISH);
                // A plain member number filters by equality; "in2024,2023" becomes an in filter
                // over 2024 and 2023; "=2024" filters on 2024.
                if (cond == null) {
                    filters.add(new QFilter(field, "=", member));
                } else if (cond.p1 == kd.epm.emr.business.rules.articulationcheck.enums.CHKConditionTypeEnum.INCLUDE) {
                    filters.add(new QFilter(field, "in", java.util.Arrays.asList(cond.p2.split(","))));
                } else {
                    filters.add(new QFilter(field, "=", cond.p2));
                }
            }
        }
        BigDecimal sum = BigDecimal.ZERO;
        // Rows matching all filters are summed; no rows give 0, and null cells add nothing.
        for (DynamicObject row : QueryServiceHelper.query(kd.epm.emr.business.dataadjust.DataAdjustHelper.getEntity(biz), metric,
                filters.toArray(new QFilter[0]))) {
            BigDecimal v = row.getBigDecimal(metric);
            sum = sum.add(v == null ? BigDecimal.ZERO : v);
        }
        return sum;
    }

    /** One side of a rule computed: its value and the values of its V formulas (";"-joined, in order). */
    static Pair<BigDecimal, String> side(long modelId, String formula, Map<String, String> members) {
        // An empty side counts as 0 with no listed values, so a rule with only a left side
        // compares it against 0.
        if (formula == null || formula.trim().isEmpty()) {
            return Pair.onePair(BigDecimal.ZERO, "");
        }
        List<String> values = new ArrayList<>();
        StringBuffer expr = new StringBuffer();
        // Matches V( followed by quoted, comma-separated arguments and a closing bracket.
        Matcher m = java.util.regex.Pattern.compile("V\\((\\s*\"[^\"]*\"\\s*,?)*\\)").matcher(formula);
        while (m.find()) {
            BigDecimal v = value(modelId, m.group(), members);
            values.add(v.toPlainString());
            // Each value is bracketed so a negative stays valid: "V(a)-V(b)" with values 10 and -3
            // becomes "(10)-(-3)", which Arith evaluates to 13, and the values text is "10;-3".
            m.appendReplacement(expr, "(" + v.toPlainString() + ")");
        }
        // Text after the last V formula, such as a trailing "*2", is kept.
        m.appendTail(expr);
        return Pair.onePair(kd.epm.emr.business.rules.articulationcheck.utils.Arith.eval(expr.toString()), String.join(";", values));
    }

    /** Checks one rule for a report's members; the report row (new or given) gets the sides, difference and result. */
    public static DynamicObject checkRule(DynamicObject rule, Map<String, String> members, DynamicObject rpt) {
        // Reads the id of the model reference and falls back to the plain model value when that is
        // zero.
        long modelId = rule.getLong("model.id") != 0L ? rule.getLong("model.id") : rule.getLong("model");
        Pair<BigDecimal, String> left = side(modelId, rule.getString("leftformula"), members);
        Pair<BigDecimal, String> right = side(modelId, rule.getString("rightformula"), members);
        BigDecimal diff = left.p1.subtract(right.p1);
        // The tolerance is taken as absolute, so a negative allowamount acts as its positive; null
        // means 0.
        BigDecimal tol = rule.getBigDecimal("allowamount") == null ? BigDecimal.ZERO : rule.getBigDecimal("allowamount").abs();
        String cmp = rule.getString("comparetype") == null ? "=" : rule.getString("comparetype");
        boolean pass;
        // Each case compares left minus right against the tolerance: with tolerance 5 and
        // difference -3, "=" passes since |-3| <= 5, ">" passes since -3 > -5, and "<>" fails
        // since |-3| is not above 5.
        switch (cmp) {
            case ">":
                pass = diff.compareTo(tol.negate()) > 0;
                break;
            case "<":
                pass = diff.compareTo(tol) < 0;
                break;
            case ">=":
                pass = diff.compareTo(tol.negate()) >= 0;
                break;
            case "<=":
                pass = diff.compareTo(tol) <= 0;
                break;
            case "<>":
                pass = diff.abs().compareTo(tol) > 0;
                break;
            // A null or unrecognised compare type is treated as equality within tolerance.
            default:
                pass = diff.abs().compareTo(tol) <= 0;
        }
        // A new report row is only built in memory; saving is left to the caller.
        if (rpt == null) {
            rpt = BusinessDataServiceHelper.newDynamicObject(REPORT);
        }
        rpt.set("artcheck", rule.getLong("id"));
        rpt.set("leftresult", left.p2);
        rpt.set("rightresult", right.p2);
        rpt.set("fulllformula", rule.getString("leftformula"));
        rpt.set("fullrformula", rule.getString("rightformula"));
        rpt.set("calcresultexpr", diff.toPlainString());
        Map<String, String> resultMap = new LinkedHashMap<>();
        resultMap.put("left", left.p1.toPlainString());
        resultMap.put("right", right.p1.toPlainString());
        // Both side values as JSON, left before right, e.g. {"left":"10","right":"13"}.
        rpt.set("resultmap", JSON.toJSONString(resultMap));
        boolean forced = String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()).equals(rpt.getString("resulttype"));
        // A row already forced to pass keeps that result when it fails again; a pass overwrites it
        // with PASS.
        if (!(forced && !pass)) {
            rpt.set("resulttype", String.valueOf((pass ? ChkResultTypeEnum.PASS : ChkResultTypeEnum.UNPASS).getIndex()));
        }
        // The check time is set on every run, also when the forced result is kept.
        rpt.set("checktime", new java.util.Date());
        return rpt;
    }

    /**
     * Turns member ids into member numbers for dimensions the model cache knows; unknown
     * dimensions, null ids and members not in the cache are left out.
     */
    private static Map<String, String> memberNumbers(long modelId, Map<String, Long> memberIds) {
        Map<String, String> numbers = new HashMap<>();
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        memberIds.forEach((dim, id) -> {
            if (dim != null && id != null && cache.getDimension(dim) != null) {
                MemberBean m = EpbsMemberCacheHelper.get(modelId, dim).getMember(id);
                if (m != null) {
                    numbers.put(dim, m.getNumber());
                }
            }
        });
        return numbers;
    }

    /** Checks every rule of the template for one report; returns the ids of the report rows written. */
    public static List<Long> execCheckUp(IFormView view, long modelId, long schemeId, Map<String, ReportRecordDimMember> dims, String mainDimNum, Long templateId) {
        Map<String, Long> ids = new HashMap<>();
        // Ids come from the report's members; scope tests use these ids, while formulas use
        // numbers.
        dims.forEach((k, v) -> ids.put(k, v.getId()));
        Map<String, String> members = memberNumbers(modelId, ids);
        // Dimensions the cache could not resolve fall back to the number the report already holds.
        dims.forEach((k, v) -> members.putIfAbsent(k, v.getNumber()));
        List<DynamicObject> rows = checkTemplate(modelId, schemeId, ids, members, ids.get(mainDimNum), templateId);
        // Only UNPASS counts as failed, so forced passes do not raise the failure count.
        long failed = rows.stream().filter(r -> String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(r.getString("resulttype"))).count();
        List<Long> result = new ArrayList<>();
        rows.forEach(r -> result.add(r.getLong("id")));
        // No row means no enabled rule of the template was in scope for this report.
        if (rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前报表没有生效的勾稽关系。", "ArticulationCheckServiceHelper_0", "epm-emr-business"));
        } else if (failed == 0) {
            view.showSuccessNotification(ResManager.loadKDString("勾稽检查通过。", "ArticulationCheckServiceHelper_1", "epm-emr-business"));
        } else {
            view.showErrorNotification(ResManager.loadKDString("勾稽检查未通过%s条。", "ArticulationCheckServiceHelper_2", "epm-emr-business", failed));
        }
        return result;
    }

    /** Checks every rule of the template in scope of a report's members and saves the check report rows. */
    private static List<DynamicObject> checkTemplate(long modelId, long schemeId, Map<String, Long> ids, Map<String, String> members, Long mainMember, Long templateId) {
        List<DynamicObject> rows = new ArrayList<>();
        // The business model is passed as null, so the cached rule list covers every business
        // model of the scheme.
        for (Long ruleId : templateRules(modelId, null, schemeId).getOrDefault(templateId, new ArrayList<>())) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, RULE);
            // Rules whose member ranges exclude this report write no row.
            if (!inScope(rule, ids)) {
                continue;
            }
            // One check report row is kept per rule and main dimension member, so a re-check
            // updates it and keeps its note and any forced pass.
            DynamicObject rpt = BusinessDataServiceHelper.loadSingle(REPORT, "id,artcheck,maindimmem,resulttype,note",
                    new QFilter[]{new QFilter("artcheck", "=", ruleId), new QFilter("maindimmem", "=", mainMember)});
            // The existing row is reloaded in full by primary key because the lookup loaded only
            // some fields.
            rpt = checkRule(rule, members, rpt == null ? null : BusinessDataServiceHelper.loadSingle(rpt.getPkValue(), REPORT));
            rpt.set("model", modelId);
            rpt.set("reportscheme", schemeId);
            rpt.set("businessmodel", rule.get("businessmodel"));
            rpt.set("maindimmem", mainMember);
            rpt.set("template", templateId);
            rows.add(rpt);
        }
        // All rows of the template are saved together after every rule was checked, so an
        // exception in one rule saves none of them.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }

    /** Whether the report's members lie in the rule's member ranges (inside every INBOUND range, outside every OUTBOUND one). */
    public static boolean inScope(DynamicObject rule, Map<String, Long> memberIds) {
        Map<String, List<Long>> in = new HashMap<>();
        for (DynamicObject r : rule.getDynamicObjectCollection("memberrange")) {
            // Entries without a dimension number or member are ignored, including member 0.
            String dim = r.getString("dimnumber");
            Long member = r.get("member") == null ? null : r.getLong("member");
            if (dim == null || member == null || member == 0L) {
                continue;
            }
            if (MemberRangeTypeEnum.INBOUND.getType().equals(r.getString("boundtype"))) {
                in.computeIfAbsent(dim, d -> new ArrayList<>()).add(member);
            } else if (MemberRangeTypeEnum.OUTBOUND.getType().equals(r.getString("boundtype")) && member.equals(memberIds.get(dim))) {
                // One matching OUTBOUND member is enough to exclude the report.
                return false;
            }
        }
        for (Map.Entry<String, List<Long>> e : in.entrySet()) {
            // An INBOUND range applies only when the report has a member for its dimension; e.g.
            // ranges {entity: [1, 2]} pass member 2, reject member 3, and pass when no entity
            // member is given.
            if (memberIds.containsKey(e.getKey()) && !e.getValue().contains(memberIds.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks reports (their records in the report list when isFromList, else report processes): per
     * record (main dimension member, template) FAIL when a rule that blocks fails, else PASS.
     */
    public static Map<Pair<Long, Long>, CheckResultenum> check(long modelId, long schemeId, String mainDimNum, List<Object> ids, boolean isFromList,
            List<CalCommonDim> commonDims, Map<String, Long> mapping, Map<String, Long> memberMap) {
        Map<Pair<Long, Long>, CheckResultenum> result = new HashMap<>();
        // The ids refer to report list entries or to report processes; both are read for their
        // main member and template.
        String entity = isFromList ? "emr_reportentity" : "emr_reportprocess";
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id,maindimmem,template", new QFilter[]{new QFilter("id", "in", ids)})) {
            long main = idOf(record.get("maindimmem"));
            long tpl = idOf(record.get("template"));
            // Members are layered: memberMap first, mapping over it, then the record's own main
            // member.
            Map<String, Long> memberIds = new HashMap<>(memberMap);
            memberIds.putAll(mapping);
            memberIds.put(mainDimNum, main);
            Map<String, String> members = memberNumbers(modelId, memberIds);
            CheckResultenum r = CheckResultenum.PASS;
            // Rows computed here are never saved; only the outcome per record is returned.
            for (Long ruleId : templateRules(modelId, null, schemeId).getOrDefault(tpl, new ArrayList<>())) {
                DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, RULE);
                if (!inScope(rule, memberIds)) {
                    continue;
                }
                DynamicObject rpt = checkRule(rule, members, null);
                if (String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(rpt.getString("resulttype"))) {
                    // Only Warning softens a failure; NoteAndReport, Forbid and an unknown effect
                    // all make the record FAIL.
                    CHKCheckEffectEnum effect = CHKCheckEffectEnum.getCHKCheckEffectByIndex(rule.getString("chkeffecttype"));
                    if (effect == CHKCheckEffectEnum.Warning) {
                        // WARNING never replaces FAIL, so the order of rules does not change the
                        // outcome.
                        r = r == CheckResultenum.FAIL ? r : CheckResultenum.WARNING;
                    } else {
                        r = CheckResultenum.FAIL;
                    }
                }
            }
            // Keyed by main member and template; two records with the same pair keep the later
            // outcome.
            result.put(Pair.onePair(main, tpl), r);
        }
        return result;
    }

    private static long idOf(Object v) {
        // Accepts a loaded reference, null (giving 0) or anything whose text is a number; other
        // text throws NumberFormatException.
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null ? 0L : Long.parseLong(v.toString());
    }

    /** Checks the reports selected in a report list (its rows) as a check task; the plugin's "chkTask" callback gets its outcome. */
    public static void checkUp(AbstractFormPlugin plugin, IPageCache pageCache, long modelId, Long schemeId, String mainDimNum, String entity) {
        IFormView view = plugin.getView();
        BillList list = view.getControl("billlistap");
        List<Object> ids = new ArrayList<>();
        // With no list control no ids are gathered, so the method returns below before the list is
        // used again.
        if (list != null && list.getSelectedRows() != null) {
            list.getSelectedRows().forEach(r -> ids.add(r.getPrimaryKeyValue()));
        }
        if (ids.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择需要勾稽检查的报表。", "ArticulationCheckServiceHelper_3", "epm-emr-business"));
            return;
        }
        // the members the list is showing, but the main dimension's (each record has its own)
        List<CalCommonDim> commonDims = new ArrayList<>();
        EmrEditReportHelper.getReportListDimInfos(pageCache).values().forEach(v -> {
            ReportRecordDimMember m = v.getDimMember();
            if (m != null && !v.getDimNum().equals(mainDimNum)) {
                commonDims.add(new CalCommonDim(v.getDimNum(), v.getFieldNum(), v.getFieldName(), v.getEntity(),
                        new CalMember(m.getViewId(), m.getViewNumber(), m.getParentNum(), m.getOriNum(), m.getId(), m.getNumber(), m.getName())));
            }
        });
        CalContext ctx = new CalContext(modelId, getBusinessId(modelId, schemeId), schemeId, null, commonDims);
        // The check job reads chksourcetype to take the report list path and loads recordIds from
        // the entity of the list.
        ctx.setProperty("chksourcetype", ChkSourceEnum.REPORT.getSourceType());
        ctx.setProperty("recordIds", ids);
        ctx.setProperty("entity", list.getBillFormId());
        // The callback named chkTask receives the job's feedback once the job form closes.
        createCheckTask(plugin, Collections.singletonList(ctx), new CloseCallBack(plugin, "chkTask"),
                ResManager.loadKDString("勾稽检查", "ArticulationCheckServiceHelper_6", "epm-emr-business"), ChkCheckTask.class.getName(), null);
    }

    /** Starts the check task (taskClass) on the job form with the contexts as its parameters; the callback gets the job's outcome. */
    public static void createCheckTask(AbstractFormPlugin plugin, List<CalContext> contexts, CloseCallBack callBack, String caption, String taskClass, Object param) {
        // The contexts are copied into an ArrayList and serialized; ChkCheckTask reads them back
        // from the "contexts" parameter.
        RealTimeJobBuilder job = new RealTimeJobBuilder().setJobTitle(caption).setTaskClassName(taskClass).setShowClose(true)
                .addCustomParams("contexts", ObjectSerialUtil.toByteSerialized(new ArrayList<>(contexts)));
        // The extra param is passed only when given.
        if (param != null) {
            job.addCustomParams("param", param);
        }
        job.showForm(plugin, callBack);
    }

    /**
     * The work of the check task. A context started from a report list (source REPORT) checks every rule of the
     * templates of its report records ("recordIds" of "entity"); any other re-checks its check reports ("reportIds").
     * Returns what could not be checked, one message a report.
     */
    public static List<String> checkContexts(List<CalContext> contexts) {
        List<String> errors = new ArrayList<>();
        for (CalContext ctx : contexts) {
            // The main dimension is resolved from each context's scheme, so contexts of different
            // schemes can share one run.
            String mainDim = ReportSchemeProvider.getMainDImNum(ctx.getSchemeId());
            Map<String, Long> memberIds = new HashMap<>();
            for (CalCommonDim d : ctx.getCommonDims()) {
                // Common dimensions without a member are left out and so not filtered on.
                if (d.getMember() != null) {
                    memberIds.put(d.getDimNumber(), d.getMember().getId());
                }
            }
            // Report list contexts check each record's template and save new or updated rows;
            // every other context re-checks existing rows.
            if (ChkSourceEnum.REPORT.getSourceType().equals(ctx.getProperty("chksourcetype"))) {
                for (DynamicObject record : BusinessDataServiceHelper.load((String) ctx.getProperty("entity"), "id,maindimmem,template",
                        new QFilter[]{new QFilter("id", "in", ctx.getProperty("recordIds"))})) {
                    Map<String, Long> ids = new HashMap<>(memberIds);
                    ids.put(mainDim, idOf(record.get("maindimmem")));
                    try {
                        // Each record is checked in its own try, so one failing record adds its
                        // message and the rest are still checked.
                        checkTemplate(ctx.getModelId(), ctx.getSchemeId(), ids, memberNumbers(ctx.getModelId(), ids), ids.get(mainDim), idOf(record.get("template")));
                    } catch (RuntimeException e) {
                        errors.add(e.getMessage());
                    }
                }
                continue;
            }
            Object reportIds = ctx.getProperty("reportIds");
            // In re-check mode the main member comes from the context's org id, and its number
            // from getOrg when that is set.
            memberIds.put(mainDim, ctx.getOrgId());
            Map<String, String> members = memberNumbers(ctx.getModelId(), memberIds);
            if (ctx.getOrg() != null) {
                members.put(mainDim, ctx.getOrg());
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject rpt : BusinessDataServiceHelper.load(REPORT, "id,artcheck,maindimmem,resulttype,note,leftresult,rightresult,"
                    + "fulllformula,fullrformula,calcresultexpr,resultmap,checktime", new QFilter[]{new QFilter("id", "in",
                    reportIds instanceof Collection ? new ArrayList<>((Collection<?>) reportIds) : new ArrayList<>())})) {
                DynamicObject rule = BusinessDataServiceHelper.loadSingle(idOf(rpt.get("artcheck")), RULE);
                if (rule == null) {
                    // Rows whose rule no longer loads are skipped without a message.
                    continue;
                }
                try {
                    rows.add(checkRule(rule, members, rpt));
                } catch (RuntimeException e) {
                    // Failures are prefixed with the rule number, e.g. "R001: message", and that
                    // row is not saved.
                    errors.add(rule.getString("number") + ": " + e.getMessage());
                }
            }
            // The rows of a context that checked well are saved together, also when others in it
            // failed.
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return errors;
    }
}
