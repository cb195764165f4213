/*
 * Loads a stored conversion rule into an edit form, reads the form back into a RuleBean, builds
 * the origin and target conversion-path entries, validates input before save, and locks or clears
 * parts of the page. All reads and writes go through one form data model and one page cache. The
 * cache holds the model id, domain id, logic id, sequence, category values and the modified flag
 * as strings. initPageData must cache the model and domain ids before it rebuilds the logic and
 * path entries, because those steps read the ids back through getModelId and getDomainId. The save
 * path runs getRule, then buildPageVo, which in turn reads the logic entry rows and both path
 * entries.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicEntiesPageVo;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicPageVo;
import kd.epm.emr.business.rules.pccalcrule.models.PcConvertPathVo;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Each selector control is stored as a pair: the display key holds readable names, and the key
 * plus "_value" holds the ids, often as a JSON array. Base data fields are read by id through the
 * key plus "_id". Any change to a control key must keep these pairs in step.
 */
public class PcCalcRulePluginManager {

    /**
     * Form model that this class fills and reads; it is passed in by the caller.
     */
    private IDataModel dataModel;
    /**
     * String-only cache for the page; ids are stored as decimal text and parsed back with LongUtil
     * or NumberUtil.
     */
    private IPageCache pageCache;
    /** 表单控件标识 **/
    public static final String TEMPLATES = "templates";
    public static final String RATESCHEME = "ratescheme";
    public static final String PCCALCFIELD = "pccalcfield";

    public static final String LOGIC_ENTRY = "logicentry";
    public static final String ORIGIN_ENTRYENTITY = "originentryentity";
    public static final String TARGET_ENTRYENTITY = "targetentryentity";

    public static final String PCCALCENTITY = "pccalcentity"; //折算主体
    public static final String PCCALCMODEL = "pccalcmodel"; //待折算数据模型
    public static final String PCCALCSCOPE = "pccalcscope"; //折算范围
    public static final String DEFAULTPRECISION = "defaultprecision"; //折算精度

    public static final String PCRATE = "pcrate";
    public static final String PCMETHOD = "pcmethod";
    public static final String PRECISION = "precision";
    public static final String DESCRIBE = "describe";

    public static final String PCCONVER_DIM = "pcconverdim";
    public static final String EXECUTECOND = "executecond";

    public static final String ORIGIN_DIM = "origindim"; //源维度
    public static final String TARGET_DIM = "targetdim"; //目标维度
    public static final String ORIGIN_MEMBER = "originmember"; //源成员
    public static final String TARGET_MEMBER = "targetmember"; //目标成员
    public static final String TARGET_ISACCORDING = "target_isaccording"; //是否按照
    public static final String RULESCOMMITSTATUS = "rulescommitstatus"; //逻辑提交状态
    public static final String CHANG_PC_MODEL = "chang_pc_model";
    public static final String CHANG_PC_CONVERTDIM = "chang_pc_convertdim";
    public static final String PAGE_CACHEROWIDX = "pageCacheRowIdx"; //行号缓存

    /** 操作标识 **/
    public static final String NEWLOGICENTRY_OPERATE = "newentry";
    public static final String COPYENTRYROW_OPERATE = "copyentryrow";

    //缓存/传参标识
    public static final String DEFAULT_PRECISION = "2";
    public static final String SCOPEDF7 = "ScopedF7";
    public static final String RULE_IS_MODIFY = "rule_is_modify";
    public static final String ISIGNORE_ROWCLICK_CHECKPARAMS = "isignore_rowclick_checkparams";
    public static final String EMR_RULE_FACTORS_SELECT = "emr_rule_factors_select";
    /**
     * Data type codes for currency, number and ratio values.
     */
    public static final Set<String> PC_METRICDATATYPE_SET = Sets.newHashSet(BizModelErDataTypeEnum.CURRENCY.getCode(), BizModelErDataTypeEnum.NUMBER.getCode(), BizModelErDataTypeEnum.RATIO.getCode());
    /**
     * Dimension type values for process, custom and currency dimensions.
     */
    public static final Set<String> PCCONVER_DIMTYPES = Sets.newHashSet(DimTypeEnum.Process.getValue(), DimTypeEnum.Custom.getValue(), DimTypeEnum.Currency.getValue());
    /**
     * getDebugParams marks dimensions of these types (year and period) as required whatever else
     * is chosen.
     */
    public static final Set<String> DEBUG_REQUEST_PARAMS = Sets.newHashSet(DimTypeEnum.Year.getValue(), DimTypeEnum.Period.getValue()); //默认必填

    public static final String CACHE_PCCONVERDIMVALUE = "cache_pcconverdimvalue";
    public static final String CACHE_PCCONVERVALUE = "cache_pcconvervalue";
    public static final String CACHE_ISCLEARPARAMS = "cache_isclearparams";
    /**
     * CACHE_MODEL and CACHE_DOMAIN hold the ids that getModelId and getDomainId parse; anything
     * calling those before initPageData has run gets whatever LongUtil makes of an absent value.
     */
    public static final String CACHE_MODEL = "cache_model";
    public static final String CACHE_DOMAIN = "cache_domain";


    public static final String CALLBACK_EXECUTECOND_SELECT = "callback_executecond_select";
    public static final String CALLBACK_PCCONVERDIM_SELECT = "callback_pcconverdim_select";
    public static final String CALLBACK_PCCALCFIELD_SELECT = "callback_pccalcfield_select";
    public static final String CALLBACK_SCOPE_SELECT = "callback_scope_select";
    public static final String CALLBACK_PCCALC_ENTITY = "callback_pccalc_entity";
    public static final String CALLBACK_ORIGIN_MEMBERSELECT = "callback_origin_memberselect";
    public static final String CALLBACK_TARGET_MEMBERSELECT = "callback_target_memberselect";

    /**
     * Keeps the caller's model and cache; every later method works on these same instances.
     */
    public PcCalcRulePluginManager(IDataModel dataModel, IPageCache pageCache) {
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    /**
     初始化页面数据
     */
    public void initPageData(IFormView formView, Long ruleId, Map<String, Object> customParams) {
        // With no rule id nothing is loaded and nothing is cached, not even the category values or
        // the modified flag.
        if (IDUtils.isNull(ruleId)) {
            return;
        }
        // Each absent category parameter falls back to the string "0", so the cache never holds
        // null for these keys.
        String categoryId = customParams.get("categoryId") == null ? "0" : customParams.get("categoryId").toString();
        String categoryName = customParams.get("categoryName") == null ? "0" : customParams.get("categoryName").toString();
        String categoryEntity = customParams.get("categoryEntity") == null ? "0": customParams.get("categoryEntity").toString();
        // beginInit here is paired with the endInit near the end of the method, which runs whether
        // or not the rule is found.
        dataModel.beginInit();
        DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
        if (ruleDyn != null) {
            long modelId = ruleDyn.getLong("model_id");
            long domainId = ruleDyn.getLong("domain_id");

            // These ids must be cached first: entitiesBuildPageEntity and initPcConverArea below
            // read the model and domain from the cache, not from the loaded rule.
            pageCache.put(CACHE_MODEL, modelId + "");
            pageCache.put(CACHE_DOMAIN, domainId + "");
            dataModel.setValue("model", modelId);
            dataModel.setValue("domain", domainId);
            dataModel.setValue("ruleid", ruleId);
            dataModel.setValue("rulenumber", ruleDyn.getString("number"));
            dataModel.setValue("rulename", ruleDyn.getString("name"));
            dataModel.setValue("rulesource", ruleDyn.getString("sourcetype"));
            dataModel.setValue("rulestatus", ruleDyn.getString("status"));
            dataModel.setValue("ruledesc", ruleDyn.getString("description"));
            // Stored as text and turned back into an int by getRule, so a save keeps the rule's
            // sequence.
            pageCache.put("sequence", String.valueOf(ruleDyn.getInt("sequence")));
            // Finds the rule's template assignments, then loads the full template objects so the
            // multi-select field can show them. The field is set only when at least one template
            // loads.
            DynamicObjectCollection ruleAssignTemplates = QueryServiceHelper.query("emr_rule_assigntemplate", "template,templategroup", new QFilter("rule", "=", ruleDyn.getLong("id")).toArray());
            if (CollectionUtils.isNotEmpty(ruleAssignTemplates)) {
                DynamicObjectCollection templates = new DynamicObjectCollection();
                DynamicObject[] assignTemplates = BusinessDataServiceHelper.load(ruleAssignTemplates.stream().map(p -> p.getLong("template")).toArray(), EntityMetadataCache.getDataEntityType("emr_templateentity"));
                for (DynamicObject assignTemplate : assignTemplates) {
                    templates.add(assignTemplate);
                }
                if (CollectionUtils.isNotEmpty(templates)) {
                    dataModel.setValue(TEMPLATES, templates);
                }
            }
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            DynamicObjectCollection logics = ruleDyn.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(logics)) {
                // Only the first logic row is used. Its id is cached so getRule saves back onto
                // the same logic instead of creating a new one.
                DynamicObject logic = logics.get(0);
                pageCache.put("logicId", logic.getString("id"));
                String segmentExpression = logic.getString("segment_expression");
                if (StringUtils.isNotBlank(segmentExpression)) {
                    // A blank expression, or one the helper cannot parse into a page object,
                    // leaves all logic controls empty.
                    PcCalcLogicPageVo pcLogic = PcCalcRuleHelper.parsePcCalcLogicPageVo(segmentExpression);
                    if (pcLogic != null) {
                        // 主数据
                        Long pcEntityDimId = pcLogic.getPcEntityDimId();
                        Long pcCalcModelId = pcLogic.getPcCalcModelId();
                        // The entity display name stays an empty string when the model cache does
                        // not know the dimension id; the id is still written to the hidden value.
                        DimensionBean dimension = emrModelCache.getDimensionById(pcEntityDimId);
                        String pcEntityDimName = "";
                        if (dimension != null) {
                            pcEntityDimName = dimension.getNameString();
                        }
                        Integer defaultPrecision = pcLogic.getDefaultPrecision();
                        dataModel.setValue(PCCALCMODEL, pcCalcModelId);
                        dataModel.setValue(DEFAULTPRECISION, defaultPrecision);
                        dataModel.setValue(RULESCOMMITSTATUS, logic.getString("segment_status"));
                        // A null row index writes the header field rather than an entry row.
                        setControlValue(PCCALCENTITY, pcEntityDimName, pcEntityDimId, null);
                        // 折算路径
                        List<Long> pcConverFieldIds = pcLogic.getPcConverFieldIds();
                        // The display control gets the resolved field names, and the hidden
                        // control gets the id list as JSON, for example "[11,12]".
                        setControlValue(PCCONVER_DIM, EmrRuleHelper.getFiledNameString(modelId, pcCalcModelId, pcConverFieldIds), JSONUtils.toString(pcConverFieldIds), null);
                        // 执行条件
                        List<RuleScopeDim> executeCondValue = pcLogic.getExecuteCondValue();
                        setControlValue(EXECUTECOND, EmrRuleHelper.getScopeDimsShowName(modelId, pcCalcModelId, executeCondValue, Boolean.TRUE, Boolean.TRUE), JSONUtils.toString(executeCondValue), null);
                        // 逻辑因子列表
                        dataModel.deleteEntryData(LOGIC_ENTRY);
                        entitiesBuildPageEntity(formView, pcCalcModelId, pcLogic.getLogicEnties());

                        // 折算动态列表
                        PcConvertPathVo pcConvertPathVo = pcLogic.getPcConvertPathVo();
                        // This must run after the model and path values above are set, because
                        // initPcConverArea reads the PCCALCMODEL id and the PCCONVER_DIM hidden
                        // value from the form.
                        initPcConverArea(formView, pcConvertPathVo);

                    }
                }
            }
        }
        dataModel.setValue("rulecategory", categoryName);
        dataModel.endInit();
        pageCache.put("categoryId", categoryId);
        pageCache.put("categoryEntity", categoryEntity);
        // Loading counts as unmodified, so switchRuleStatus is allowed until the user edits
        // something.
        setModify(false);
    }

    /**
     * Writes a display value and its paired hidden value together. A non-null rowIndex targets
     * that entry row, and null targets the header field.
     */
    private void setControlValue(final String controlKey, final String value,
                                 final Object hiddenValue, final Integer rowIndex) {
        if (rowIndex != null) {
            dataModel.setValue(controlKey, value, rowIndex);
            dataModel.setValue(getHiddenControlKey(controlKey), hiddenValue, rowIndex);
        } else {
            dataModel.setValue(controlKey, value);
            dataModel.setValue(getHiddenControlKey(controlKey), hiddenValue);
        }
    }

    /**
     * For example "origindim" becomes "origindim_value".
     */
    public static String getHiddenControlKey(final String controlKey) {
        return controlKey + "_value";
    }

    /**
     * Stored as "true" or "false"; isModify parses it back.
     */
    public void setModify(boolean isModify) {
        pageCache.put(RULE_IS_MODIFY, String.valueOf(isModify));
    }

    /**
     * Assembles the rule from header fields, cached category and sequence values, the template
     * field and one logic entry. The logic's expression is the JSON of buildPageVo, gzipped and
     * Base64 encoded. On commit, the same text is also set as the commit expression and the status
     * becomes Submited. Otherwise only the script expression is set and the status is
     * SaveUnSubmit.
     */
    public RuleBean getRule(boolean isCommit) {
        RuleBean rule = new RuleBean();
        // An empty rule id leaves the bean without an id, which marks it as a new rule.
        String id = (String) dataModel.getValue("ruleid");
        if (!Strings.isNullOrEmpty(id)) {
            rule.setId(id);
        }
        rule.setModelId(Long.toString(getModelId()));
        rule.setDomainId(Long.toString(getDomainId()));
        rule.setName((String) dataModel.getValue("rulename"));
        rule.setNumber((String) dataModel.getValue("rulenumber"));
        rule.setDescription((String) dataModel.getValue("ruledesc"));
        rule.setSourceType((String) dataModel.getValue("rulesource"));
        rule.setRuleType(RuleTypeEnum.CONFIG_PCCALC.getValue());
        rule.setStatus((String) dataModel.getValue("rulestatus"));

        rule.setCategoryName((String) dataModel.getValue("rulecategory"));
        rule.setCategoryId(pageCache.get("categoryId"));
        rule.setCategoryEntity(pageCache.get("categoryEntity"));
        rule.setSequence(NumberUtil.toInt(pageCache.get("sequence")));

        DynamicObjectCollection templates = (DynamicObjectCollection) dataModel.getValue(TEMPLATES);
        List<Pair<Long, Long>> ruleTemplates = new ArrayList<>();
        // Each selected template row holds its base data object under fbasedataid; the pair stores
        // the template id and its group id.
        templates.forEach(p -> {
            ruleTemplates.add(Pair.onePair(p.getDynamicObject("fbasedataid").getLong("id"), p.getDynamicObject("fbasedataid").getLong("group")));
        });
        rule.setTemplates(ruleTemplates);

        RuleLogic logic = new RuleLogic();
        String logicId = pageCache.get("logicId");
        // No cached logic id (a new rule) means a fresh global id is generated on every call.
        logicId = StringUtils.isBlank(logicId) ? String.valueOf(DB.genGlobalLongId()) : logicId;
        logic.setId(logicId);
        logic.setIsEnable(true);

        PcCalcLogicPageVo pageVo = buildPageVo();
        String scriptExpression = GZIPUtils.zipAndBase64(JSONUtils.toString(pageVo));
        logic.setScriptExpression(scriptExpression);

        RuleStatusEnum.RuleLogicStatusEnum logicStatusEnum = null;
        if (isCommit) {
            logicStatusEnum = RuleStatusEnum.RuleLogicStatusEnum.Submited;
            logic.setCommitScriptExpression(scriptExpression);
        } else {
            logicStatusEnum = RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit;
        }
        logic.setDisplayStatus(logicStatusEnum);
        rule.setLogics(Lists.newArrayList(logic));
        return rule;
    }

    /**
     * Rebuilds the logic rows from stored values. Row i gets element i of the list, with its scope
     * and field written as display name plus JSON hidden value. For multi models that are not
     * extension models, the field column is disabled on every row. An empty list creates no rows
     * and skips the view refresh.
     */
    private void entitiesBuildPageEntity(IFormView formView, final Long bizModelId, final List<PcCalcLogicEntiesPageVo> logicEntities) {

        Long modelId = LongUtil.toLong(pageCache.get(CACHE_MODEL));
        if (CollectionUtils.isNotEmpty(logicEntities)) {
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            BizModelBean bizModelBean = emrModelCache.getBizModelById(bizModelId);
            boolean isMultl = bizModelBean.isMultiAndNotExtModel();

            // Rows are created in one batch so that indexes 0 to size-1 exist before the loop
            // writes to them.
            dataModel.batchCreateNewEntryRow(LOGIC_ENTRY, logicEntities.size());
            for (int i = 0; i < logicEntities.size(); i++) {
                PcCalcLogicEntiesPageVo vo = logicEntities.get(i);
                List<RuleScopeDim> pcCalcScopeValue = vo.getPcCalcScopeValue();

                dataModel.setValue(PCCALCSCOPE, EmrRuleHelper.getScopeDimsShowName(modelId, bizModelId, pcCalcScopeValue, false), i);
                dataModel.setValue(getHiddenControlKey(PCCALCSCOPE), JSONUtils.toString(pcCalcScopeValue), i);

                List<Long> pcCalcFieldIds = vo.getPcCalcFieldIds();
                dataModel.setValue(PCCALCFIELD, EmrRuleHelper.getMetricName(modelId, bizModelId, pcCalcFieldIds), i);
                dataModel.setValue(getHiddenControlKey(PCCALCFIELD), JSONUtils.toString(pcCalcFieldIds), i);

                dataModel.setValue(RATESCHEME, vo.getRateSchemeId(), i);
                dataModel.setValue(PCRATE, vo.getPcRate(), i);
                dataModel.setValue(PCMETHOD, vo.getPcMethod(), i);
                dataModel.setValue(PRECISION, vo.getPrecision(), i);
                dataModel.setValue(DESCRIBE, vo.getDescribe(), i);
                // isMultl true makes the measure/field cell read-only on that row.
                formView.setEnable(!isMultl, i, PCCALCFIELD );
            }
            formView.updateView(LOGIC_ENTRY);
        }
    }

    /**
     * 初始化折算动态条目区域
     *
     * @param view
     * @param pcConvertPathVo
     */
    public void initPcConverArea(final IFormView view, final PcConvertPathVo pcConvertPathVo) {
        // Resolves the business model from the selected model control. With no stored path, the
        // current entry rows supply the origin and target maps, so existing choices survive a
        // rebuild. Otherwise the stored maps are used.
        BizModelBean bizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(getF7ControlId(PCCALCMODEL));
        if (pcConvertPathVo == null) {
            initPcConverArea(view, bizModelBean);
        } else {
            initPcConverArea(view, bizModelBean, pcConvertPathVo.getOriginCurrency(), pcConvertPathVo.getTargetCurrency());
        }
    }

    /**
     * 初始化折算动态条目区域
     *
     * @param view
     * @param bizModelBean
     */
    public void initPcConverArea(final IFormView view, final BizModelBean bizModelBean) {
        // The maps are read from the current rows before the 4-argument overload deletes those
        // rows. That order is what carries user selections across a rebuild.
        initPcConverArea(view, bizModelBean, getOriginCurrencyMap(), getTargetCurrencyMap());
    }

    /**
     * 初始化折算动态条目区域
     *
     * @param view
     * @param bizModelBean
     * @param originCurrencyMap
     * @param targetCurrencyMap 目标币种字符串@是否按照
     */
    public void initPcConverArea(final IFormView view, final BizModelBean bizModelBean, final Map<Long, Long> originCurrencyMap, final Map<Long, String> targetCurrencyMap) {
        // Rebuilds the origin and target entries with one row per path field id, pre-filling
        // members from the maps. An empty or missing id list returns before anything is deleted,
        // so the old rows stay.
        String pcConverDimFieldStr = (String) dataModel.getValue(getHiddenControlKey(PCCONVER_DIM));
        List<Long> fieldIds = JSONUtils.parseArray(pcConverDimFieldStr, Long.class);
        if (CollectionUtils.isEmpty(fieldIds)) {
            return;
        }
        Long modelId = getModelId();
        Long domainId = getDomainId();
        // Dimension ids of the current domain; they decide the default of the according flag on
        // each target row.
        Set<Long> dimensions = getDomainDimensionIds(modelId, domainId);

        dataModel.deleteEntryData(ORIGIN_ENTRYENTITY);
        dataModel.deleteEntryData(TARGET_ENTRYENTITY);

        // A single-element array lets the lambda advance the row counter.
        final int[] row = {0};
        dataModel.beginInit();
        // Both entries get exactly one row per field id, so row i of each entry lines up with
        // fieldIds[i].
        dataModel.batchCreateNewEntryRow(ORIGIN_ENTRYENTITY, fieldIds.size());
        dataModel.batchCreateNewEntryRow(TARGET_ENTRYENTITY, fieldIds.size());

        fieldIds.forEach(fieldId -> {
            // Field ids that the business model does not know, or whose dimension id is null,
            // leave their row blank. The counter still advances below, so alignment with the id
            // list holds.
            Optional.ofNullable(bizModelBean.getBizModelDim(fieldId))
                    .filter(dim -> IDUtils.isNotNull(dim.getDimensionId()))
                    .ifPresent(bizModelDim -> {
                        Long dimensionId = bizModelDim.getDimensionId();
                        EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, dimensionId);
                        // A field id missing from the map, or a member id the member cache cannot
                        // resolve, leaves the member cell empty.
                        if (originCurrencyMap != null) {
                            Long originMemberId = originCurrencyMap.get(fieldId);
                            Optional.ofNullable(originMemberId).map(emrMemberCache::getMember)
                                    .ifPresent(member -> setControlValue(ORIGIN_MEMBER, member.getNameString(), member.getId(), row[0]));
                        }

                        if (targetCurrencyMap != null) {
                            String targetMemberExpr = targetCurrencyMap.get(fieldId);
                            // getTargetValue turns the stored "member@flag" text into a pair. Its
                            // p1 is resolved as a member, and its p2 is written to the according
                            // flag.
                            Optional.ofNullable(targetMemberExpr)
                                    .map(PcCalcRuleHelper::getTargetValue)
                                    .ifPresent(targetValue -> {
                                        Optional.ofNullable(targetValue.p1).map(emrMemberCache::getMember)
                                                .ifPresent(member -> setControlValue(TARGET_MEMBER, member.getNameString(), member.getId(), row[0]));
                                        dataModel.setValue(TARGET_ISACCORDING, targetValue.p2, row[0]);
                                    });

                        }

                        setControlValue(ORIGIN_DIM, bizModelDim.getNameString(), fieldId, row[0]);
                        setControlValue(TARGET_DIM, bizModelDim.getNameString(), fieldId, row[0]);
                        // This runs after the target block, so the according flag ends up as
                        // whether the dimension belongs to the domain. It replaces any value taken
                        // from the stored expression.
                        dataModel.setValue(TARGET_ISACCORDING, dimensions.contains(dimensionId), row[0]);
                    });
            // Incremented for every field id, including skipped ones.
            row[0]++;
        });
        view.updateView(ORIGIN_ENTRYENTITY);
        view.updateView(TARGET_ENTRYENTITY);
        dataModel.endInit();
    }

    /**
     * Snapshot of the current path rows as an origin map and a target map.
     */
    public PcConvertPathVo getPcConvertPathVo() {
        return new PcConvertPathVo(getOriginCurrencyMap(), getTargetCurrencyMap());
    }

    /**
     * 获取源币种
     *
     * @return
     */
    public Map<Long, Long> getOriginCurrencyMap() {
        // Keys are the dimension field ids from the hidden origin dimension values, and values are
        // the member ids from the hidden member values. Rows with the same field id overwrite each
        // other, so the last row wins. Empty entries give an empty map.
        DynamicObjectCollection originEntity = dataModel.getEntryEntity(ORIGIN_ENTRYENTITY);
        Map<Long, Long> originCurrencyMap = new HashMap<>(originEntity.size());
        if (CollectionUtils.isNotEmpty(originEntity)) {
            for (DynamicObject dynamicObject : originEntity) {
                //隐藏控件存放维度字段id和成员id（显示控件存放名称）
                originCurrencyMap.put(LongUtil.toLong(dynamicObject.getString(getHiddenControlKey(ORIGIN_DIM))),
                        LongUtil.toLong(dynamicObject.getString(getHiddenControlKey(ORIGIN_MEMBER))));
            }
        }
        return originCurrencyMap;
    }

    /**
     * 获取目标币种
     *
     * @return 返回map key = 目标维度； value =目标成员@是否按照币种维度
     */
    public Map<Long, String> getTargetCurrencyMap() {
        // Each value joins the member id and the row's according flag. For example, member 123
        // with the flag set gives "123@true". Keys come from the hidden target dimension values.
        DynamicObjectCollection targetEntity = dataModel.getEntryEntity(TARGET_ENTRYENTITY);
        Map<Long, String> targetCurrencyMap = new HashMap<>(targetEntity.size());
        if (CollectionUtils.isNotEmpty(targetEntity)) {
            for (DynamicObject dynamicObject : targetEntity) {
                //隐藏控件存放维度字段id和成员id（显示控件存放名称）
                Long targetMemberId = LongUtil.toLong(dynamicObject.getString(getHiddenControlKey(TARGET_MEMBER)));
                boolean isAccording = dynamicObject.getBoolean(TARGET_ISACCORDING);
                targetCurrencyMap.put(LongUtil.toLong(dynamicObject.getString(getHiddenControlKey(TARGET_DIM))), targetMemberId + "@" + isAccording);
            }
        }
        return targetCurrencyMap;
    }

    /**
     * 构造返回对象
     *
     * @return PcCalcLogicPageVo
     */
    public PcCalcLogicPageVo buildPageVo() {
        // Gathers the logic rows, path field ids, execute condition, model id, entity dimension
        // id, default precision and both currency maps into one page object. Unparseable or
        // missing JSON for the path and condition becomes an empty list rather than null.
        PcCalcLogicPageVo pageVo = new PcCalcLogicPageVo();
        List<PcCalcLogicEntiesPageVo> pcCalcLogicEntiesPageVos = logicEntityCollection2Vo(dataModel.getEntryEntity(LOGIC_ENTRY));

        String pcConverDimStr = (String) dataModel.getValue(getHiddenControlKey(PCCONVER_DIM));
        List<Long> pcConverFieldIds = JSONUtils.parseArray(pcConverDimStr, Long.class);

        String executeCondStr = (String) dataModel.getValue(getHiddenControlKey(EXECUTECOND));
        List<RuleScopeDim> executeCondValue = JSONUtils.parseArray(executeCondStr, RuleScopeDim.class);

        pageVo.setPcCalcModelId(getF7ControlId(PCCALCMODEL));
        // The entity dimension id comes from the hidden value that initPageData or a selector
        // wrote, not from the display name.
        pageVo.setPcEntityDimId(LongUtil.toLong(dataModel.getValue(getHiddenControlKey(PCCALCENTITY))));
        pageVo.setPcConverFieldIds(pcConverFieldIds == null ? new ArrayList<>(16) : pcConverFieldIds);
        pageVo.setExecuteCondValue(executeCondValue == null ? new ArrayList<>(16) : executeCondValue);
        // Cast straight to Integer, so a cleared precision gives null.
        pageVo.setDefaultPrecision((Integer) dataModel.getValue(DEFAULTPRECISION));
        pageVo.setPcConvertPathVo(getPcConvertPathVo());

        pageVo.setLogicEnties(pcCalcLogicEntiesPageVos);
        return pageVo;
    }

    /**
     * 转换逻辑因子列表
     *
     * @param logicEntryCollection 分录对象
     * @return list
     */
    public List<PcCalcLogicEntiesPageVo> logicEntityCollection2Vo(final DynamicObjectCollection logicEntryCollection) {
        // A null or empty collection yields an immutable empty list.
        if (CollectionUtils.isEmpty(logicEntryCollection)) {
            return Collections.emptyList();
        }

        List<PcCalcLogicEntiesPageVo> logicEntitys = new ArrayList<>(logicEntryCollection.size());
        for (DynamicObject logicEntry : logicEntryCollection) {
            PcCalcLogicEntiesPageVo pcCalcLogicEntiesPageVo = new PcCalcLogicEntiesPageVo();
            String pcCalcScopeStr = logicEntry.getString(getHiddenControlKey(PCCALCSCOPE));
            // Blank or unparseable scope JSON becomes an empty list, so every row object carries a
            // non-null list.
            List<RuleScopeDim> pcCalcScopeValue = JSONUtils.parseArray(pcCalcScopeStr, RuleScopeDim.class);
            if (pcCalcScopeValue == null) {
                pcCalcScopeValue = new ArrayList<>(16);
            }
            pcCalcLogicEntiesPageVo.setPcCalcScopeValue(pcCalcScopeValue);

            String pcCalcFieldStr = logicEntry.getString(getHiddenControlKey(PCCALCFIELD));
            List<Long> pcCalcFieldIds = JSONUtils.parseArray(pcCalcFieldStr, Long.class);
            if (pcCalcFieldIds == null) {
                pcCalcFieldIds = new ArrayList<>(16);
            }
            pcCalcLogicEntiesPageVo.setPcCalcFieldIds(pcCalcFieldIds);

            DynamicObject rateSchemeDyn = (DynamicObject) logicEntry.get(RATESCHEME);
            // No rate scheme selected is stored as 0.
            pcCalcLogicEntiesPageVo.setRateSchemeId(rateSchemeDyn == null ? 0L : rateSchemeDyn.getLong("id"));

            pcCalcLogicEntiesPageVo.setPcRate(logicEntry.getString(PCRATE));
            pcCalcLogicEntiesPageVo.setPcMethod(logicEntry.getString(PCMETHOD));
            // A blank precision cell stays null instead of becoming 0.
            pcCalcLogicEntiesPageVo.setPrecision(logicEntry.get(PRECISION) == null ? null : logicEntry.getInt(PRECISION));
            pcCalcLogicEntiesPageVo.setDescribe(logicEntry.getString(DESCRIBE));
            logicEntitys.add(pcCalcLogicEntiesPageVo);
        }
        return logicEntitys;
    }

    /**
     * Parsed from the cache text that initPageData stored.
     */
    private Long getModelId() {
        return LongUtil.toLong(pageCache.get(CACHE_MODEL));
    }

    private Long getDomainId() {
        return LongUtil.toLong(pageCache.get(CACHE_DOMAIN));
    }

    /**
     * Dimension ids attached to the given domain in the model cache.
     */
    public Set<Long> getDomainDimensionIds(final Long modelId, final Long domainId) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        return emrModelCache.getBizModelDomainById(domainId).getDimensions();
    }

    /**
     * 获取业务域下的实体类维度
     *
     * @param domainId
     * @return
     */
    public List<Long> getEntityDimIds(final Long domainId) {
        // Keeps only the domain dimensions whose dimension type is Entity, in the set's iteration
        // order.
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        Set<Long> dimensions = emrModelCache.getBizModelDomainById(domainId).getDimensions();
        return dimensions.stream().filter(dimId -> DimTypeEnum.Entity.getValue().equals(emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum().getValue())).collect(Collectors.toList());
    }

    private Long getF7ControlId(String controlKey) {
        return getF7ControlId(controlKey, null);
    }

    /**
     * Base data controls expose their selected id under the key plus "_id"; rowIndex picks an
     * entry row, and null reads the header.
     */
    private Long getF7ControlId(String controlKey, Integer rowIndex) {
        if (rowIndex == null) {
            return LongUtil.toLong(dataModel.getValue(controlKey + "_id"));
        }
        return LongUtil.toLong(dataModel.getValue(controlKey + "_id", rowIndex));
    }

    /**
     * A missing or blank flag counts as not modified.
     */
    public boolean isModify() {
        String flagStr = pageCache.get(RULE_IS_MODIFY);
        if (StringUtils.isNotBlank(flagStr)) {
            return Boolean.parseBoolean(flagStr);
        }
        return false;
    }

    /**
     * Refuses while there are unsaved edits. Otherwise it writes the new status to storage first,
     * then updates the form field and refreshes it.
     */
    public void switchRuleStatus(final IFormView formView, RuleStatusEnum status) {
        if (isModify()) {
            formView.showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "PcCalcRulePluginManager_1", "epm-emr-formplugin", new Object[0]));
        } else {
            Object ruleId = dataModel.getValue("ruleid");
            RuleSaveHelper.updateRuleStatus(LongUtil.toLong(ruleId), status.getStatus());
            dataModel.beginInit();
            dataModel.setValue("rulestatus", status.getStatus());
            dataModel.endInit();
            formView.updateView("rulestatus");
            formView.showSuccessNotification(ResManager.loadKDString("操作成功。", "PcCalcRulePluginManager_2", "epm-emr-formplugin", new Object[0]));
        }
    }

    /**
     * Returns one map per domain dimension with the id and a required flag. A dimension is
     * required if it is the conversion entity dimension, a dimension of a target row flagged as
     * according, or a year or period dimension. For example, with the entity dimension 5 and
     * domain dimensions {5, year, custom 8}, the flags are true, true and false, unless 8 is an
     * according target.
     */
    public List<Map<String, Object>> getDebugParams() {
        Long modelId = getModelId();
        Long domainId = getDomainId();

        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Set<Long> dimensions = getDomainDimensionIds(modelId, domainId);

        Set<Long> requestFieldIds = new HashSet<Long>(16);

        // 必输参数：折算主体维度；按照币种的目标维度
        Long pcCalcEntityId = LongUtil.toLong(dataModel.getValue(getHiddenControlKey(PCCALCENTITY)));
        requestFieldIds.add(pcCalcEntityId);
        // Field ids on target rows are mapped to dimension ids for the selected model before the
        // membership test.
        requestFieldIds.addAll(getIsAccordingDimIds(getF7ControlId(PCCALCMODEL)));

        return dimensions.stream().map(e -> {
            Map<String,Object> item = new HashMap<String,Object>(16);
            item.put("dimension", e);
            item.put("request", requestFieldIds.contains(e) || DEBUG_REQUEST_PARAMS.contains(emrModelCache.getDimTypeByDimensionId(e).getDimTypeEnum().getValue()));
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * Collects the dimension ids of target rows whose according flag is set. A field id the
     * business model cannot resolve adds 0 to the set.
     */
    public Set<Long> getIsAccordingDimIds(final Long bizModelId) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModelBean = emrModelCache.getBizModelById(bizModelId);
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(TARGET_ENTRYENTITY);
        return entryEntity.stream()
                .filter(d -> d.getBoolean(TARGET_ISACCORDING))
                .map(d -> {
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(d.getLong(getHiddenControlKey(TARGET_DIM)));
                    return bizModelDim == null ? Long.valueOf(0L) : bizModelDim.getDimensionId();
                }).collect(Collectors.toSet());

    }

    /**
     * 保存前检查
     *
     * @param view
     * @return
     */
    public boolean checkBeforeSave(final IFormView view) {
        // Checks run in a fixed order; the first failure shows its message and stops, and all
        // header checks pass before the logic checks start.
        if (StringUtils.isBlank((String) dataModel.getValue("rulenumber"))) {
            view.showErrorNotification(ResManager.loadKDString("规则编码不能为空。", "PcCalcRulePluginManager_3", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (StringUtils.isBlank((String) dataModel.getValue("rulename"))) {
            view.showErrorNotification(ResManager.loadKDString("规则名称不能为空。", "PcCalcRulePluginManager_4", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // Model and domain are checked through their base data "_id" values.
        if (IDUtils.isNull(LongUtil.toLong(dataModel.getValue("model_id")))) {
            view.showErrorNotification(ResManager.loadKDString("体系不能为空。", "PcCalcRulePluginManager_5", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (IDUtils.isNull(LongUtil.toLong(dataModel.getValue("domain_id")))) {
            view.showErrorNotification(ResManager.loadKDString("业务模型不能为空。", "PcCalcRulePluginManager_6", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (StringUtils.isBlank((String) dataModel.getValue("rulecategory"))) {
            view.showErrorNotification(ResManager.loadKDString("规则分类不能为空。", "PcCalcRulePluginManager_7", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        return checkLogicParams(view);
    }

    /**
     * 逻辑表达式参数检查
     *
     * @param view
     * @return
     */
    private boolean checkLogicParams(final IFormView view) {
        // Validates the logic area in order: entity, model, conversion path, currency presence,
        // origin and target rows, different currencies, then every logic row. It stops at the
        // first failure.
        String logicPccalcentity = (String) dataModel.getValue(PCCALCENTITY);
        if (StringUtils.isBlank(logicPccalcentity)) {
            view.showErrorNotification(ResManager.loadKDString("折算主体不能为空。", "PcCalcRulePluginManager_8", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        Long pcCalcModelId = LongUtil.toLong(dataModel.getValue(PCCALCMODEL + "_id"));
        if (IDUtils.isNull(pcCalcModelId)) {
            view.showErrorNotification(ResManager.loadKDString("待折算数据模型不能为空。", "PcCalcRulePluginManager_9", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModelBean = emrModelCache.getBizModelById(pcCalcModelId);
        // Both the display text and the parsed hidden id list must be non-empty; the same message
        // covers either case.
        String pcConverDimStr = (String)dataModel.getValue(PCCONVER_DIM);
        if (pcConverDimStr == null || StringUtils.isBlank(pcConverDimStr)){
            view.showErrorNotification(ResManager.loadKDString("折算路径维度不能为空。", "PcCalcRulePluginManager_10", "epm-emr-formplugin", new Object[0]));
            return false;
        } else {
            List<Long> pcConverFieldIds = JSONUtils.parseArray((String) dataModel.getValue(getHiddenControlKey(PCCONVER_DIM)), Long.class);
            if (CollectionUtils.isEmpty(pcConverFieldIds)) {
                view.showErrorNotification(ResManager.loadKDString("折算路径维度不能为空。", "PcCalcRulePluginManager_10", "epm-emr-formplugin", new Object[0]));
                return false;
            }
            // The flag is set inside a lambda, hence the atomic holder. At least one path field
            // must resolve to a dimension whose type is Currency.
            AtomicBoolean hasCurrency = new AtomicBoolean(false);
            for (Long fieldId : pcConverFieldIds) {
                Optional.ofNullable(bizModelBean.getBizModelDim(fieldId))
                        .filter(bizModelDim -> IDUtils.isNotNull(bizModelDim.getDimensionId()))
                        .flatMap(bizModelDim -> Optional.ofNullable(emrModelCache.getDimensionById(bizModelDim.getDimensionId())))
                        .ifPresent(dimensionBean -> {
                            if (dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
                                hasCurrency.set(true);
                            }
                        });
            }
            if (!hasCurrency.get()) {
                view.showErrorNotification(ResManager.loadKDString("折算路径维度必须包含币种。", "PcCalcRulePluginManager_11", "epm-emr-formplugin", new Object[0]));
                return false;
            }
            DynamicObjectCollection originEntity = dataModel.getEntryEntity(ORIGIN_ENTRYENTITY);
            // checkConvertEntity returns null after showing its own message, so no extra message
            // is needed here.
            Long originCurrencyMemberId = checkConvertEntity(view, originEntity, bizModelBean, true);
            if (originCurrencyMemberId == null) return false;
            DynamicObjectCollection targetEntity = dataModel.getEntryEntity(TARGET_ENTRYENTITY);
            Long targetCurrencyMemberId = checkConvertEntity(view, targetEntity, bizModelBean, false);
            if (targetCurrencyMemberId == null) return false;
            // If neither entry has a currency row, both sides return 0 and are equal, so this
            // message also fires.
            if (originCurrencyMemberId.equals(targetCurrencyMemberId)) {
                view.showErrorNotification(ResManager.loadKDString("源币和目标币的币种成员不能一致。", "PcCalcRulePluginManager_12", "epm-emr-formplugin", new Object[0]));
                return false;
            }
            DynamicObjectCollection logicEntity = dataModel.getEntryEntity(LOGIC_ENTRY);
            if (CollectionUtils.isEmpty(logicEntity)) {
                view.showErrorNotification(ResManager.loadKDString("逻辑因子列表不能为空。", "PcCalcRulePluginManager_13", "epm-emr-formplugin", new Object[0]));
                return false;
            }
            // Row numbers in messages start at 1 to match what the user sees.
            int rowIndex = 1;
            for (DynamicObject logicDynamic : logicEntity) {
                String pcCalcField = (String) logicDynamic.get(PCCALCFIELD);
                if (pcCalcField == null || StringUtils.isBlank(pcCalcField)) {
                    view.showErrorNotification(String.format(ResManager.loadKDString("第%s行的折算度量/字段不能为空。", "PcCalcRulePluginManager_14", "epm-emr-formplugin", new Object[0]), rowIndex));
                    return false;
                } else {
                    DynamicObject rateschemeDyn = (DynamicObject) logicDynamic.get(RATESCHEME);
                    if (rateschemeDyn == null) {
                        view.showErrorNotification(String.format(ResManager.loadKDString("第%s行的汇率方案不能为空。", "PcCalcRulePluginManager_15", "epm-emr-formplugin", new Object[0]), rowIndex));
                        return false;
                    }
                    String pcRate = (String) logicDynamic.get(PCRATE);
                    if (pcRate == null || StringUtils.isBlank(pcRate)) {
                        view.showErrorNotification(String.format(ResManager.loadKDString("第%s行的汇率不能为空。", "PcCalcRulePluginManager_16", "epm-emr-formplugin", new Object[0]), rowIndex));
                        return false;
                    }
                    String pcMethod = (String) logicDynamic.get(PCMETHOD);
                    if (pcMethod == null || StringUtils.isBlank(pcMethod)) {
                        view.showErrorNotification(String.format(ResManager.loadKDString("第%s行的折算方式不能为空。", "PcCalcRulePluginManager_17", "epm-emr-formplugin", new Object[0]), rowIndex));
                        return false;
                    }
                    rowIndex++;
                }
            }
        }
        return true;
    }

    /**
     * 折算路径分录检查
     * @param view
     * @param originEntity 折算路径分录对象
     * @param bizModelBean 待折算数据模型
     * @param isOrigin 是否是源币
     * @return 返回币种成员id
     */
    public Long checkConvertEntity(final IFormView view, DynamicObjectCollection originEntity, BizModelBean bizModelBean, boolean isOrigin) {
        // Picks the member and dimension keys and the label for the origin or target side, then
        // checks each row. Returns null after showing a message on the first empty member.
        // Otherwise returns the member id of the last row whose dimension is of type Currency, or
        // 0 when there is none.
        String fileName = ORIGIN_MEMBER,filedNameDim = ORIGIN_DIM;
        String name = ResManager.loadKDString("源币","PcCalcRulePluginManager_18","epm-emr-formplugin",new Object[0]);
        if ( !isOrigin ) {
            name = ResManager.loadKDString("目标币","PcCalcRulePluginManager_19","epm-emr-formplugin",new Object[0]);
            fileName = TARGET_MEMBER;filedNameDim = TARGET_DIM;
        }
        Long currencyMemberId = 0L;
        if (CollectionUtils.isEmpty(originEntity)) {
            view.showErrorNotification(ResManager.loadKDString("%s不能为空。","PcCalcRulePluginManager_20","epm-emr-formplugin",new Object[]{name}));
            return null;
        } else {
            int rowIndex = 1;
            for (DynamicObject dynamicObject : originEntity) {
                // A blank member is an error on origin rows, and on target rows only when the
                // according flag is off; an according target row may leave its member empty.
                if (StringUtils.isEmpty(dynamicObject.getString(fileName)) && (isOrigin || !dynamicObject.getBoolean(TARGET_ISACCORDING))) {
                    view.showErrorNotification(ResManager.loadKDString("请填写%1$s第%2$s行的成员。", "PcCalcRulePluginManager_21", "epm-emr-formplugin", new Object[]{name, rowIndex}));
                    return null;
                } else {
                    long fieldId = dynamicObject.getLong(getHiddenControlKey(filedNameDim));
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
                    // When several rows resolve to currency dimensions, later rows overwrite
                    // earlier ones.
                    if (bizModelDim!=null && bizModelDim.getDimType() == DimTypeEnum.Currency) {
                        currencyMemberId = dynamicObject.getLong(getHiddenControlKey(fileName));
                    }
                    rowIndex++;
                }
            }
        }
        return currencyMemberId;
    }

    /**
     * 取消后恢复原参数
     */
    public void clearLogicParams() {
        // Resets the logic rows, path, condition, model and precision inside one init block. It
        // also drops the cached row-click keys so that no stale row index or skip flag survives.
        dataModel.beginInit();
        // 删除逻辑分录
        dataModel.deleteEntryData(LOGIC_ENTRY);
        //清空折算路径
        dataModel.setValue(PCCONVER_DIM, null);
        dataModel.setValue(getHiddenControlKey(PCCONVER_DIM), null);
        //执行条件
        dataModel.setValue(EXECUTECOND, null);
        dataModel.setValue(getHiddenControlKey(EXECUTECOND), null);
        //折算模型
        dataModel.setValue(PCCALCMODEL, null);
        //折算精度
        dataModel.setValue(DEFAULTPRECISION, null);

        pageCache.remove(ISIGNORE_ROWCLICK_CHECKPARAMS);
        pageCache.remove(PAGE_CACHEROWIDX);
        dataModel.endInit();
    }

    /**
     * 锁定折算路径区域
     * @param formView
     * @param entityName
     * @param fieldNames
     */
    private void lockConverArea(final IFormView formView, String entityName, String... fieldNames) {
        // Disables the given columns on every row of one entry and refreshes each cell. On the
        // target entry, rows flagged as according also get their member cell disabled.
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entityName);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int row=0;
            for (DynamicObject dynamicObject : entryEntity) {
                if(entityName.equals(TARGET_ENTRYENTITY) && dynamicObject.getBoolean(TARGET_ISACCORDING)){
                    formView.setEnable(false,row,TARGET_MEMBER);
                    formView.updateView(TARGET_MEMBER,row);
                }
                formView.setEnable(false,row,fieldNames);
                for (String fieldName : fieldNames) {
                    formView.updateView(fieldName , row);
                }
                row++;
            }
        }
    }

    /**
     * 是否填写折算范围
     * @return
     */
    public boolean hasRangeContent() {
        // True when any logic row has a non-empty scope display text; the hidden JSON is not
        // checked.
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(PcCalcRulePluginManager.LOGIC_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            return entryEntity.stream().anyMatch(d -> StringUtils.isNotEmpty(d.getString(PcCalcRulePluginManager.PCCALCSCOPE)) );
        }
        return false;
    }

    /**
     * 清除折算范围内容
     */
    public void clearRangeContent(){
        // Clears both the display and hidden scope values on every logic row.
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(PcCalcRulePluginManager.LOGIC_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                setControlValue(PcCalcRulePluginManager.PCCALCSCOPE, null, null, i);
            }
        }
    }

    /**
     * 锁死 源币区域和目标币区域
     * @param view
     */
    public void lockAllConverArea(final IFormView view) {
        // On origin rows only the dimension is locked; on target rows the dimension and the
        // according flag are locked, and lockConverArea also locks members on according rows.
        lockConverArea(view, ORIGIN_ENTRYENTITY, ORIGIN_DIM);
        lockConverArea(view, TARGET_ENTRYENTITY, TARGET_DIM,TARGET_ISACCORDING);
    }

    /**
     * 设置默认的折算路径维度为币种，且折算路径分录锁定为币种
     * @param view
     */
    public void setDefaultConvertDim(final IFormView view) {
        // Picks the first Currency dimension of the selected business model as the only path
        // field. It rebuilds both path entries from the current rows and then locks them. A model
        // with no currency dimension leaves the form unchanged.
        long modelId = getModelId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = emrModelCache.getBizModelById(getF7ControlId(PCCALCMODEL));
        bizModelBean.getBizModelDimCollection().stream()
                .filter(bizModelDim -> bizModelDim.getDimType() == DimTypeEnum.Currency)
                .findFirst()
                .ifPresent(bizModelDim -> {
                    List<Long> fieldIds = new ArrayList<>(1);
                    // The stored id is the dimension id for multi models that are not extension
                    // models, and the business model dimension id for all other models.
                    fieldIds.add(bizModelBean.isMultiAndNotExtModel() ? bizModelDim.getDimensionId() : bizModelDim.getId());
                    setControlValue(PCCONVER_DIM, bizModelDim.getNameString(), JSONUtils.toString(fieldIds), null);
                    initPcConverArea(view, bizModelBean);
                    lockAllConverArea(view);
                });
    }

}
