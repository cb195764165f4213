/*
 * Validates share rule input and turns it into a stored rule. checkRuleDto checks the rule-level
 * fields and numbering, and checkLogicPageVo checks one logic's page data. saveRule converts the
 * dto through toRuleBean and hands the bean to RuleSaveHelper. Conversion writes generated ids and
 * the sequence back into the dto, so saving the same dto again updates the same rule and logics.
 * Each logic's page data is written as JSON, and parseShareRulePageVo reads it back.
 */
package kd.epm.emr.business.rules.sharerule.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.rules.sharerule.dto.ShareRuleDto;
import kd.epm.emr.business.rules.sharerule.dto.ShareRuleLogicDto;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.Pair;

/** Checks, converts and stores share rules; each logic keeps its page data (ShareRulePageVo) as JSON. */
public class ShareRuleHelper {
    /** The page data stored as a logic's expression; null when it is not such JSON. */
    public static ShareRulePageVo parseShareRulePageVo(String expression) {
        // Blank text is treated like unreadable text, so callers need only one null check.
        if (expression == null || expression.trim().isEmpty()) {
            return null;
        }
        // Only JSONException is caught, so the result is null for blank input and for text
        // fastjson rejects.
        try {
            return JSON.parseObject(expression, ShareRulePageVo.class);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The first fault of the rule as a whole (names, numbers, logics), or an empty text. */
    public static String checkRuleDto(ShareRuleDto dto) {
        // Checks run in a fixed order and the first failure wins. For example, a dto with both a
        // blank number and a blank name reports only the number.
        if (isBlank(dto.getNumber())) {
            return ResManager.loadKDString("规则编码不能为空。", "ShareRuleHelper_0", "epm-emr-business");
        }
        // The whole number must match. "AB_1-x" passes, while "AB 1" or "AB.1" fails on the space
        // or the dot.
        if (!dto.getNumber().matches("[A-Za-z0-9_-]+")) {
            return ResManager.loadKDString("规则编码只能由字母、数字、减号和下划线组成。", "ShareRuleHelper_1", "epm-emr-business");
        }
        if (isBlank(dto.getName())) {
            return ResManager.loadKDString("规则名称不能为空。", "ShareRuleHelper_2", "epm-emr-business");
        }
        // The literal text "null" also counts as no category.
        if (isBlank(dto.getCategoryId()) || "null".equals(dto.getCategoryId())) {
            return ResManager.loadKDString("规则分类不能为空。", "ShareRuleHelper_3", "epm-emr-business");
        }
        // Number uniqueness is scoped to the dto's model and domain.
        QFilter filter = new QFilter("model", "=", Long.valueOf(dto.getModelId())).and("domain", "=", Long.valueOf(dto.getDomainId()))
                .and("number", "=", dto.getNumber());
        // When the dto already has an id, that rule is excluded. Re-saving an existing rule under
        // its own number is therefore not reported as a duplicate.
        if (!isBlank(dto.getId())) {
            filter.and("id", "!=", Long.valueOf(dto.getId()));
        }
        if (QueryServiceHelper.exists(RuleSaveHelper.RULE_ENTITY, new QFilter[]{filter})) {
            return ResManager.loadKDString("规则编码“%s”已存在。", "ShareRuleHelper_4", "epm-emr-business", dto.getNumber());
        }
        if (dto.getLogics() == null || dto.getLogics().isEmpty()) {
            return ResManager.loadKDString("请至少添加一条规则逻辑。", "ShareRuleHelper_5", "epm-emr-business");
        }
        // Logic codes must be unique within this dto and are compared exactly. Set.add returns
        // false on a repeat, so codes [A, B, A] fail on the third logic, naming A.
        Set<String> numbers = new HashSet<>();
        for (ShareRuleLogicDto logic : dto.getLogics()) {
            if (isBlank(logic.getLogicCode()) || isBlank(logic.getLogicName())) {
                return ResManager.loadKDString("规则逻辑的编码和名称不能为空。", "ShareRuleHelper_6", "epm-emr-business");
            }
            if (!numbers.add(logic.getLogicCode())) {
                return ResManager.loadKDString("规则逻辑编码“%s”重复。", "ShareRuleHelper_7", "epm-emr-business", logic.getLogicCode());
            }
        }
        // Here an empty string, not null, means valid, whereas checkLogicPageVo returns null. Each
        // caller must test for the matching value.
        return "";
    }

    /** The first fault of one logic's settings (origin, factor, target), or null. */
    public static String checkLogicPageVo(ShareRulePageVo pageVo, Long modelId) {
        // A business model id of null and one of 0 both count as not chosen.
        if (pageVo.getShareRuleOriginPageVo() == null || pageVo.getShareRuleOriginPageVo().getBizModelId() == null
                || pageVo.getShareRuleOriginPageVo().getBizModelId() == 0L) {
            return ResManager.loadKDString("请选择原数模型。", "ShareRuleHelper_8", "epm-emr-business");
        }
        if (pageVo.getShareRuleOriginPageVo().getFieldIdList() == null || pageVo.getShareRuleOriginPageVo().getFieldIdList().isEmpty()) {
            return ResManager.loadKDString("请选择分摊字段。", "ShareRuleHelper_9", "epm-emr-business");
        }
        // A factor id is required only when a factor section exists and its share type equals the
        // SHARE_FACTOR code. Other share types, or no factor section, pass without one.
        if (pageVo.getShareRuleFactorPageVO() != null && ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(pageVo.getShareRuleFactorPageVO().getFactorShareType())
                && (pageVo.getShareRuleFactorPageVO().getShareFactorId() == null || pageVo.getShareRuleFactorPageVO().getShareFactorId() == 0L)) {
            return ResManager.loadKDString("请选择分摊因子。", "ShareRuleHelper_10", "epm-emr-business");
        }
        if (pageVo.getShareRuleTargetPageVo() == null || pageVo.getShareRuleTargetPageVo().getBizModelId() == null
                || pageVo.getShareRuleTargetPageVo().getBizModelId() == 0L) {
            return ResManager.loadKDString("请选择目标模型。", "ShareRuleHelper_11", "epm-emr-business");
        }
        return null;
    }

    /**
     * The rule bean of the dto: one logic per logic dto, its page data as the script expression.
     * A new rule and new logics get their ids here (written back to the dto) so saveRule keeps them.
     */
    public static RuleBean toRuleBean(ShareRuleDto dto) {
        // Generated before any logic is built, because every logic below copies dto.getId() as its
        // rule id.
        if (isBlank(dto.getId())) {
            dto.setId(String.valueOf(DB.genGlobalLongId()));
        }
        // A sequence of zero or below means unset. It becomes one more than the highest stored
        // sequence in the same model and domain: stored 1, 4, 2 gives 5, and no stored rules gives
        // 1.
        if (dto.getSequence() <= 0) {
            int max = 0;
            for (DynamicObject r : QueryServiceHelper.query(RuleSaveHelper.RULE_ENTITY, "sequence", new QFilter[]{
                    new QFilter("model", "=", Long.valueOf(dto.getModelId())), new QFilter("domain", "=", Long.valueOf(dto.getDomainId()))})) {
                max = Math.max(max, r.getInt("sequence"));
            }
            dto.setSequence(max + 1);
        }
        RuleBean bean = new RuleBean();
        bean.setId(dto.getId());
        bean.setModelId(dto.getModelId());
        bean.setDomainId(dto.getDomainId());
        bean.setNumber(dto.getNumber());
        bean.setName(dto.getName());
        bean.setDescription(dto.getDescription());
        // A blank source type falls back to manual and a blank status to enabled. The rule type is
        // always the config share type, whatever the dto holds.
        bean.setSourceType(isBlank(dto.getSourceType()) ? RuleStatusEnum.RuleSourceTypeEnum.MANUAL.getValue() : dto.getSourceType());
        bean.setStatus(isBlank(dto.getStatus()) ? RuleStatusEnum.ENABLE.getStatus() : dto.getStatus());
        bean.setRuleType(kd.epm.epbs.common.enums.RuleTypeEnum.CONFIG_SHARE.getValue());
        bean.setCategoryId(dto.getCategoryId());
        bean.setSequence(dto.getSequence());
        // Each template becomes a (template id, template group id) pair. A null template list
        // yields an empty list, not null.
        List<Pair<Long, Long>> templates = new ArrayList<>();
        if (dto.getTemplates() != null) {
            dto.getTemplates().forEach(t -> templates.add(Pair.onePair(t.getTemplateId(), t.getTemplateGroupId())));
        }
        bean.setTemplates(templates);
        List<RuleLogic> logics = new ArrayList<>();
        // Expects a non-null logic list, which checkRuleDto requires.
        for (ShareRuleLogicDto logicDto : dto.getLogics()) {
            // Both null and 0 mean a new logic, which gets a fresh global id.
            if (logicDto.getLogicId() == null || logicDto.getLogicId() == 0L) {
                logicDto.setLogicId(DB.genGlobalLongId());
            }
            RuleLogic logic = new RuleLogic();
            logic.setId(String.valueOf(logicDto.getLogicId()));
            logic.setRuleId(dto.getId());
            logic.setLogicCode(logicDto.getLogicCode());
            logic.setLogicName(logicDto.getLogicName());
            String expression = JSON.toJSONString(logicDto.getPageVo());
            logic.setScriptExpression(expression);
            // On commit, the same JSON is also stored as the committed expression and the logic
            // shows as submitted. Otherwise the committed expression is left unset on the bean and
            // the logic shows as saved but not submitted.
            if (dto.isCommit()) {
                logic.setCommitScriptExpression(expression);
                logic.setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum.Submited);
            } else {
                logic.setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit);
            }
            logics.add(logic);
        }
        bean.setLogics(logics);
        return bean;
    }

    /** Stores the rule (inserted or updated); returns its id. */
    public static String saveRule(ShareRuleDto dto) {
        // Conversion runs first, so a new dto has its ids and sequence filled even if
        // updateOneRule then fails.
        RuleBean bean = toRuleBean(dto);
        RuleSaveHelper.updateOneRule(bean);
        return bean.getId();
    }

    /** The column caption of a debug grid field: a target field, an origin field (raw source), the factor value or the number itself. */
    public static String getDebugFieldShowName(String fieldNumber, BizModelBean bizModel, BizModelBean originBizModel, String factorMetricName) {
        // fieldNumber stays untouched for the fallback caption, while number loses its alias
        // before any lookup.
        String number = fieldNumber;
        String prefix = "";
        // An origin field is looked up in the origin model only, with the raw-source alias
        // stripped. A known dimension shows the loaded prefix plus its name, and an unknown one
        // shows the full original number.
        if (number.startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias())) {
            number = number.substring(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias().length());
            prefix = ResManager.loadKDString("原数-", "ShareRuleHelper_12", "epm-emr-business");
            IBizModelDim dim = originBizModel == null ? null : originBizModel.getBizModelDim(number);
            return dim == null ? fieldNumber : prefix + dim.getName();
        }
        // A hidden field keeps its own number as its caption, alias included.
        if (number.startsWith(ShareRuleModelMappingEnum.HIDDEN.getAlias())) {
            return number;
        }
        // The factor value column shows the factor metric name when one is given, and a default
        // caption otherwise.
        if ("factor_value".equals(number)) {
            return isBlank(factorMetricName) ? ResManager.loadKDString("因子值", "ShareRuleHelper_13", "epm-emr-business") : factorMetricName;
        }
        // Any other number is looked up in the target model first and the origin model second. A
        // dimension present in both therefore shows the target's name.
        IBizModelDim dim = bizModel == null ? null : bizModel.getBizModelDim(number);
        if (dim == null && originBizModel != null) {
            dim = originBizModel.getBizModelDim(number);
        }
        return dim == null ? fieldNumber : dim.getName();
    }

    /** A date from a text (or a date); null when it cannot be read. */
    public static Date parseDate(Object value) {
        return RuleUtil.convertDate(value);
    }

    /**
     * Whitespace-only text counts as blank, so a number of " " fails the same check as null.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
