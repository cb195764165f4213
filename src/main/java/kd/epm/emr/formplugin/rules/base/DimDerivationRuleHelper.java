/*
 * Backs the edit form of a configured dimension-derivation rule: it loads a stored rule into the
 * form model, opens the dialogs for scope, target dimension or field and members, writes each
 * dialog's result back, and saves the form as a rule record. Settings are kept as pairs of model
 * fields, display text under the plain key and JSON or an id under the key plus "_value" or "_id".
 * On load, initPageData turns the rule's first logic segment into a DerivationRulePageVO and hands
 * it to the condition, logic-grid, associate and mapping init steps. On save, getRule builds a
 * RuleBean and saveEmrRuleEntity writes one segment whose expression comes from
 * buildSegmentExpression. Debugging runs showDebugForm, then callBackExecuteParam and doDebug, and
 * executeLog opens the debug log list.
 */
package kd.epm.emr.formplugin.rules.base;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.derivationrule.enums.AssociatedObjectTypeEnum;
import kd.epm.emr.business.rules.derivationrule.enums.DerivationTypeEnum;
import kd.epm.emr.business.rules.derivationrule.models.DerivationAssociatedConditionVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExpressionVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationTargetValueVO;
import kd.epm.emr.business.rules.derivationrule.utils.DerivationRuleHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingRelationServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.RuleExecuteTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

import org.jetbrains.annotations.NotNull;

/**
 * 维度推导规则业务处理类
 * 对于规则的增加、编辑以及目标维度的设置
 *
 */

public class DimDerivationRuleHelper {
    /**
     * Model field keys shared with the form plugin; many have companion fields named key plus
     * "_value" (JSON or raw value) or key plus "_id" (selected base-data id), built by
     * getRealValueKey and getDynamicObjectIdKey.
     */
    public static final String UPDATESET = "updateset";
    /**
     * Filled on load from the segment's status; saveEmrRuleEntity writes status "1" for a plain
     * save and "2" when committing.
     */
    public static final String RULESCOMMITSTATUS = "rulescommitstatus";
    /**
     * Mapping relation base-data field; its id is read through the "_id" key when building the
     * expression and the share mapping ids.
     */
    public static final String MAPPINGRELATION = "mappingrelation";
    //系统常量
    protected static final Log log = LogFactory.getLog(DimDerivationRuleHelper.class);

    //数据模型相关属性

    /**
     * 所属模型
     */
    public static final String DATA_MODEL = "datamodel";

    /**
     * 作用范围
     */
    public static final String DATA_SCOPE = "datascope";

    //公式定义相关属性
    public static final String RULE_SET = "ruleset";
    /**
     * Display name of the target dimension or field; its "_value" companion holds the FieldInfo
     * JSON that fileType and getFieldInfo parse.
     */
    public static final String RESULT_SAVE_SET = "resultsaveset";
    public static final String TEMPLATES = "templates";
    /**
     * Three alternative value columns of the logic grid; updateRuleSet keeps only the one matching
     * the target kind (dimension, enum or plain field) visible.
     */
    public static final String TARGET_DIM = "tardim";
    public static final String TARGET_FIELD = "tarfield";
    public static final String TARGET_ENUM = "tarenum";
    /**
     * Logic grid of condition rows; whether it has rows decides which branch
     * buildSegmentExpression takes.
     */
    public static final String LOGICENTRY = "logicentry";

    // Common
    public static final String EMRBASEDATA = "emrbasedata";
    public static final String EMRBASEDATAFILTER = "emrbasedatafilter";

    //Condition
    public static final String MODELFIELD= "modelfield";

    //Associate
    //EMRBIZMODEL
    public static final String TARGETMODELFIELD= "targetmodelfield";
    /**
     * Base-data field columns of the condition and target-value entries; buildSegmentExpression
     * reads their "_value" as the third id of each VO.
     */
    public static final String EMRBASEDATAFIELD = "emrbasedatafield";
    public static final String EMRBASEDATAFIELD_1 = "emrbasedatafield1";
    /**
     * Associated business model and its field columns, used when the associated object is the EMR
     * business model; keys ending in "1" belong to the target-value entry, the others to the
     * condition entry.
     */
    public static final String EMRBIZMODEL = "emrbizmodel";
    public static final String ASSOMODELFIELD= "assomodelfield";
    public static final String ASSOMODELFIELD_1= "assomodelfield1";
    //ENTITYOBJECT
    public static final String ENTITYOBJECTFILTER = "entityobjectfilter";
    /**
     * Entity-object field columns hold field paths as text rather than ids; the "1" key belongs to
     * the target-value entry.
     */
    public static final String ENTITYOBJECTFIELD= "entityobjectfield";
    public static final String ENTITYOBJECTFIELD_1= "entityobjectfield1";
    public static final String ENTITYOBJECT = "entityobject";

    //ASSOCIATE
    public static final String EMRBIZMODELFILTER = "emrbizmodelfilter";
    /**
     * The associated object type decides whether the business-model or the entity-object settings
     * are restored and saved.
     */
    public static final String ASSOCIATEDOBJECT = "associatedobject";
    public static final String ASSOCONDITIONENTRY = "assoconditionentry";
    public static final String TARGETDIMVALUEENTRY = "targetdimvalueentry";
    /**
     * Stored and restored as plain text without further processing here.
     */
    public static final String ASSOCIATEDMULTIVALUE = "associatedmultivalue";

    /**
     * Compared with DerivationTypeEnum CONDITION, ASSOCIATE and MAPPING when a rule is loaded, so
     * each init step writes only for its own type.
     */
    public static final String DERIVATIONTYPE = "derivationtype";

    /**
     * Default "primaryKey" custom parameter of the scope dialog, applied only when the caller has
     * not set one.
     */
    public static String SCOPEDF7 = "ScopedF7";

    /**
     * Page-cache keys and CloseCallBack action ids; the plugin compares the action id to tell
     * dialogs apart, and a value need not match its constant name (CALLBACK_RESULTSAVESET_SELECT
     * is "callback_condition_select").
     */
    public static final String CACHE_ISCLEARPARAMS = "cache_isclearparams";
    public static final String CACHE_RESULT_SAVE_SET = "cache_resultsaveset";
    public static final String CACHE_RESULT_SAVE_SET_VAL = "cache_resultsaveset_val";
    public static final String CALLBACK_SCOPE_SELECT = "callback_scope_select";
    public static final String CALLBACK_RULE_SET_SELECT = "callback_ruleset_select";
    public static final String CALLBACK_RESULTSAVESET_SELECT = "callback_condition_select";
    public static final String CALLBACK_TARGET_DIM = "callback_tardim_select";
    public static final String CALLBACK_TARGET_ENUM = "callback_tarenum_select";
    public static final String CALLBACK_EXECUTE_PARAM = "execute_param";

    /**
     * Page-cache key under which callBackExecuteParam stores the chosen debug parameters as a JSON
     * map from parameter key to member id.
     */
    public static final String DEBUG_PARAMS = "derivation_debug_param";
    public static final String CACHE_ISREFRESH = "cache_isrefresh";

    /**
     * 初始化基础信息的数据
     */
    public static void initPageData(IFormView view, IDataModel model, IPageCache iPageCache, Long ruleId) {
        // With no rule id the method returns before touching the model, so nothing is loaded and
        // the view is not refreshed.
        if (IDUtils.isNull(ruleId)) {
            return;
        }
        // categoryId is stringified with toString, so a form opened without that custom parameter
        // fails here with a NullPointerException.
        String categoryId = getFormCustomParam(view, "categoryId").toString();
        String categoryName = getFormCustomParam(view, "categoryName");
        String categoryEntity = getFormCustomParam(view, "categoryEntity");

        // Only the category name goes into the model; id and entity go into the page cache, where
        // getRule reads them back when saving.
        model.setValue("rulecategory", categoryName);
        iPageCache.put("categoryId", categoryId);
        iPageCache.put("categoryEntity", categoryEntity);

        // Loads the full rule so header fields, model and domain ids and the logic segment entries
        // are all available below.
        DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
        model.setValue("model", ruleDyn.getLong("model_id"));
        model.setValue("domain", ruleDyn.getLong("domain_id"));
        model.setValue("ruleid", ruleId);
        model.setValue("rulenumber", ruleDyn.getString("number"));
        model.setValue("rulename", ruleDyn.getString("name"));
        model.setValue("rulesource", ruleDyn.getString("sourcetype"));
        model.setValue("rulestatus", ruleDyn.getString("status"));
        model.setValue("ruledesc", ruleDyn.getString("description"));

        //批量设置模板属性
        DynamicObjectCollection ruleAssignTemplates = QueryServiceHelper.query("emr_rule_assigntemplate", "template,templategroup",
                new QFilter("rule", "=", ruleDyn.getLong("id")).toArray());
        // Template assignments live in a separate table keyed by rule; the referenced templates
        // are loaded in one call and put into the multi-select TEMPLATES field, which stays
        // untouched when there are none.
        if (CollectionUtils.isNotEmpty(ruleAssignTemplates)) {
            DynamicObjectCollection templates = new DynamicObjectCollection();
            DynamicObject[] assignTemplates = BusinessDataServiceHelper.load(ruleAssignTemplates.stream().map(p -> p.getLong("template")).toArray(),
                    EntityMetadataCache.getDataEntityType("emr_templateentity"));
            Collections.addAll(templates, assignTemplates);
            if (CollectionUtils.isNotEmpty(templates)) {
                model.setValue(TEMPLATES, templates);
            }
        }

        // Only the first logic segment is read; saveEmrRuleEntity clears the segments and writes
        // exactly one, so load and save agree.
        DynamicObjectCollection logics = ruleDyn.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(logics)) {
            DynamicObject logic = logics.get(0);
            model.setValue(DATA_MODEL, logic.get("segment_ownermodel"));
            model.setValue(DATA_SCOPE + "_value", logic.get("segment_scope"));
            model.setValue(DATA_SCOPE, logic.get("segment_scopeshow"));
            model.setValue(RULESCOMMITSTATUS, logic.get("segment_status"));

            //初始化公式内容
            //反序列化到对象
            DerivationRulePageVO derivationRulePageVO = DerivationRuleHelper.initFromRuleDynamicObject(D.s(logic.get("segment_expression")));
            if (Objects.isNull(derivationRulePageVO)) {
                return;
            }
            //处理赋值维度（包含赋值字段）
            initConditionDeriveType(view, model, iPageCache, derivationRulePageVO);
            //处理逻辑判断框信息
            initLogicEntry(view, model, derivationRulePageVO);

            //处理关联赋值
            initAssociateDeriveType(model, derivationRulePageVO);

            // Each init step checks the derivation type or associated object itself, so all of
            // them can be called in a row and only the matching ones write values; the logic,
            // condition and target grids are cleared first in any case, so no rows from a previous
            // state remain.
            initAssociateFieldEntry(model, derivationRulePageVO, ruleDyn, logic);

            //目标维值字段
            initTargetDimEntry(model, derivationRulePageVO, ruleDyn, logic);

            //处理映射赋值
            initMappingRelation(model, derivationRulePageVO);
        }
        // Pushes all values set above to the client in one refresh.
        view.updateView();
    }

    /**
     * 处理映射赋值信息
     */
    private static void initMappingRelation(IDataModel model, DerivationRulePageVO derivationRulePageVO) {
        // Only for MAPPING rules: the chosen relation id is restored and its origin and target
        // dimension fields are copied into two grids.
        if (DerivationTypeEnum.MAPPING.getValue().equals(derivationRulePageVO.getDerivationType())) {
            model.setValue(DERIVATIONTYPE, derivationRulePageVO.getDerivationType());
            if (DerivationTypeEnum.MAPPING.getValue().equals(derivationRulePageVO.getDerivationType())) {
                model.setValue(MAPPINGRELATION, derivationRulePageVO.getMappingRelation());
            }
            // Only the two fields that fillOriginalAndTargetEntry reads are loaded; a null
            // relation is logged and leaves both grids as they were.
            fillOriginalAndTargetEntry(model, EmrMappingRelationServiceHelper.loadOneMappingRelation("origindimfield,targetdimfield", derivationRulePageVO.getMappingRelation()));
        }
    }


    /**
     * 处理逻辑规则的框信息
     */
    private static void initLogicEntry(IFormView view, IDataModel model, DerivationRulePageVO derivationRulePageVO) {
        // The grid is emptied even when the VO has no expressions, so a rule without condition
        // rows loads with an empty grid.
        model.deleteEntryData(LOGICENTRY);
        List<DerivationExpressionVO> derivationExpressions = derivationRulePageVO.getDerivationExpressions();
        if(CollectionUtils.isNotEmpty(derivationExpressions)){
            // Rows are created in one batch and filled by index, so grid row i holds expression i;
            // "_value" columns carry JSON and the plain columns the text shown to the user.
            model.batchCreateNewEntryRow(LOGICENTRY, derivationExpressions.size());
            for (int i = 0; i < derivationExpressions.size(); i++) {
                DerivationExpressionVO derivationExpressionVO = derivationExpressions.get(i);
                model.setValue(RULE_SET + "_value", derivationExpressionVO.getRuleset_value(), i);
                model.setValue(RULE_SET, derivationExpressionVO.getRuleset(), i);
                model.setValue(TARGET_DIM, derivationExpressionVO.getTardim(), i);
                model.setValue(TARGET_DIM + "_value", derivationExpressionVO.getTardim_value(), i);
                model.setValue(TARGET_ENUM, derivationExpressionVO.getTarenum(), i);
                model.setValue(TARGET_ENUM + "_value", derivationExpressionVO.getTarenum_value(), i);
                model.setValue(TARGET_FIELD, derivationExpressionVO.getTarfield(), i);
            }
            view.updateView(LOGICENTRY);
        }
    }

    /**
     * 处理赋值维度的信息
     */
    private static void initConditionDeriveType(IFormView view, IDataModel model, IPageCache iPageCache, DerivationRulePageVO derivationRulePageVO) {
        // Condition rules keep the target as display name plus FieldInfo JSON; the JSON decides
        // which of the three value columns the logic grid shows.
        if (DerivationTypeEnum.CONDITION.getValue().equals(derivationRulePageVO.getDerivationType())) {
            model.setValue(UPDATESET, derivationRulePageVO.getUpdateType());
            model.setValue(RESULT_SAVE_SET, derivationRulePageVO.getTargetDimensionOrField());
            model.setValue(getRealValueKey(RESULT_SAVE_SET), derivationRulePageVO.getTargetDimensionOrFieldValue());
            model.setValue(DERIVATIONTYPE, derivationRulePageVO.getDerivationType());
            // fileType gives 1 for a dimension, 2 for an enum field and 3 otherwise; for example a
            // FieldInfo with dimId 100 gives 1, so only the tardim column stays visible.
            int fType = fileType(derivationRulePageVO.getTargetDimensionOrFieldValue());
            updateRuleSet(view, iPageCache, fType);
        }
    }

    /**
     * 处理关联赋值的信息
     */
    private static void initAssociateDeriveType(IDataModel model, DerivationRulePageVO derivationRulePageVO) {
        // Associate rules restore the update setting, the associated object and, depending on its
        // type, either a business model or an entity object with its filter.
        if (DerivationTypeEnum.ASSOCIATE.getValue().equals(derivationRulePageVO.getDerivationType())) {
            model.setValue(DERIVATIONTYPE, derivationRulePageVO.getDerivationType());
            model.setValue(UPDATESET, derivationRulePageVO.getUpdateType());
            model.setValue(ASSOCIATEDOBJECT, derivationRulePageVO.getAssociatedObject());
            // A business-model filter is a list of RuleScopeDim turned into display text, while an
            // entity-object filter is a FilterCondition described through RuleUtil; in both cases
            // the raw object is also stored as JSON under "_value" for saving.
            if (AssociatedObjectTypeEnum.EMR_BIZMODEL.getValue().equals(derivationRulePageVO.getAssociatedObject())) {
                model.setValue(EMRBIZMODEL, derivationRulePageVO.getEmrBizModel());
                model.setValue(EMRBIZMODELFILTER, EmrRuleHelper.convertRuleScopeDimToShowValue(derivationRulePageVO.getEmrBizModelFilter()));
                model.setValue(getRealValueKey(EMRBIZMODELFILTER), JSONUtils.toString(derivationRulePageVO.getEmrBizModelFilter()));
            }
            if (AssociatedObjectTypeEnum.ENTITY_OBJECT.getValue().equals(derivationRulePageVO.getAssociatedObject())) {
                model.setValue(ENTITYOBJECT, derivationRulePageVO.getEntityObject());
                model.setValue(ENTITYOBJECTFILTER, RuleUtil.getFilterConditionDesc(derivationRulePageVO.getEntityObject(), derivationRulePageVO.getEntityObjectFilter()));
                model.setValue(getRealValueKey(ENTITYOBJECTFILTER), JSONUtils.toString(derivationRulePageVO.getEntityObjectFilter()));
            }
            model.setValue(ASSOCIATEDMULTIVALUE, derivationRulePageVO.getAssociatedMultiValue());
        }
    }

    /**
     * 处理目标维值的字段框
     */
    private static void initTargetDimEntry(IDataModel model, DerivationRulePageVO derivationRulePageVO, DynamicObject ruleDyn, DynamicObject logic) {
        // Target-value rows map a field of the owning business model (the segment's owner model)
        // to a field of the associated business model or to a field path of an entity object; ids
        // are turned into display names through the model cache.
        model.deleteEntryData(TARGETDIMVALUEENTRY);
        if (IDUtils.isNotNull(derivationRulePageVO.getEmrBizModel())) {
            // Two lookups by field id: one for the associated business model, one for the owning
            // model; both are taken from the cache of the rule's model_id.
            Map<Long, IBizModelDim> bizModelDimMap = bizModelFieldMap(ruleDyn, derivationRulePageVO.getEmrBizModel());
            Map<Long, IBizModelDim> bizModelDimMap1 = bizModelFieldMap(ruleDyn, logic.getLong("segment_ownermodel_id"));
            List<DerivationTargetValueVO> derivationTargetValues = derivationRulePageVO.getDerivationTargetValues();
            if(CollectionUtils.isNotEmpty(derivationTargetValues)) {
                model.batchCreateNewEntryRow(TARGETDIMVALUEENTRY, derivationTargetValues.size());
                for (int i = 0; i < derivationTargetValues.size(); i++) {
                    DerivationTargetValueVO derivationTargetValueVO = derivationTargetValues.get(i);
                    // An id absent from the map leaves that column's two cells empty for the row;
                    // the row itself is still created.
                    IBizModelDim bizModelDim = bizModelDimMap.get(derivationTargetValueVO.getAssociatedModelField());
                    if (Objects.nonNull(bizModelDim)) {
                        model.setValue(getRealValueKey(ASSOMODELFIELD_1), bizModelDim.getId(), i);
                        model.setValue(ASSOMODELFIELD_1, bizModelDim.getNameString(), i);
                    }
                    IBizModelDim bizModelDim1 = bizModelDimMap1.get(derivationTargetValueVO.getTargetModelField());
                    if (Objects.nonNull(bizModelDim1)) {
                        model.setValue(getRealValueKey(TARGETMODELFIELD), bizModelDim1.getId(), i);
                        model.setValue(TARGETMODELFIELD, bizModelDim1.getNameString(), i);
                    }
                }
            }
        }
        // For an entity object the associated side is a field path string, so it is stored
        // unchanged under "_value" and shown as its caption.
        if (StringUtils.isNotEmpty(derivationRulePageVO.getEntityObject())) {
            Map<Long, IBizModelDim> bizModelDimMap1 = bizModelFieldMap(ruleDyn, logic.getLong("segment_ownermodel_id"));
            List<DerivationTargetValueVO> derivationTargetValues = derivationRulePageVO.getDerivationTargetValues();
            if(CollectionUtils.isNotEmpty(derivationTargetValues)) {
                model.batchCreateNewEntryRow(TARGETDIMVALUEENTRY, derivationTargetValues.size());

                // Built once per call: full field name to caption for every filterable field of
                // the entity.
                Map<String, String> fieldNumber2Name = getFieldNumber2Name(derivationRulePageVO);

                for (int i = 0; i < derivationTargetValues.size(); i++) {
                    DerivationTargetValueVO derivationTargetValueVO = derivationTargetValues.get(i);
                    IBizModelDim bizModelDim1 = bizModelDimMap1.get(derivationTargetValueVO.getTargetModelField());
                    if (Objects.nonNull(bizModelDim1)) {
                        model.setValue(getRealValueKey(TARGETMODELFIELD), bizModelDim1.getId(), i);
                        model.setValue(TARGETMODELFIELD, bizModelDim1.getNameString(), i);
                    }
                    model.setValue(getRealValueKey(ENTITYOBJECTFIELD_1), derivationTargetValueVO.getAssociatedEntityObjectField(), i);
                    // getOrDefault shows the raw field path when no caption is found for it.
                    model.setValue(ENTITYOBJECTFIELD_1, fieldNumber2Name.getOrDefault(derivationTargetValueVO.getAssociatedEntityObjectField(), derivationTargetValueVO.getAssociatedEntityObjectField()), i);
                }
            }
        }
    }


    /**
     * 处理关联字段的框
     */
    private static void initAssociateFieldEntry(IDataModel model, DerivationRulePageVO derivationRulePageVO, DynamicObject ruleDyn, DynamicObject logic) {
        // Condition rows pair a field of the owning model (MODELFIELD) with the matching field on
        // the associated side, following the same two branches as initTargetDimEntry.
        model.deleteEntryData(ASSOCONDITIONENTRY);
        if (IDUtils.isNotNull(derivationRulePageVO.getEmrBizModel())) {
            Map<Long, IBizModelDim> bizModelDimMap = bizModelFieldMap(ruleDyn, derivationRulePageVO.getEmrBizModel());
            Map<Long, IBizModelDim> bizModelDimMap1 = bizModelFieldMap(ruleDyn, logic.getLong("segment_ownermodel_id"));
            List<DerivationAssociatedConditionVO> derivationAssociatedConditions = derivationRulePageVO.getDerivationAssociatedConditions();
            if(CollectionUtils.isNotEmpty(derivationAssociatedConditions)) {
                model.batchCreateNewEntryRow(ASSOCONDITIONENTRY, derivationAssociatedConditions.size());
                for (int i = 0; i < derivationAssociatedConditions.size(); i++) {
                    DerivationAssociatedConditionVO derivationAssociatedConditionVO = derivationAssociatedConditions.get(i);
                    // Owning-model side of the condition, looked up by the field id stored in the
                    // VO.
                    IBizModelDim bizModelDim1 = bizModelDimMap1.get(derivationAssociatedConditionVO.getModelField());
                    if (Objects.nonNull(bizModelDim1)) {
                        model.setValue(getRealValueKey(MODELFIELD), bizModelDim1.getId(), i);
                        model.setValue(MODELFIELD, bizModelDim1.getNameString(), i);
                    }
                    // Associated business-model side; an unknown id leaves those cells empty.
                    IBizModelDim bizModelDim = bizModelDimMap.get(derivationAssociatedConditionVO.getAssociatedModelField());
                    if (Objects.nonNull(bizModelDim)) {
                        model.setValue(getRealValueKey(ASSOMODELFIELD), bizModelDim.getId(), i);
                        model.setValue(ASSOMODELFIELD, bizModelDim.getNameString(), i);
                    }
                }
            }
        }
        if (StringUtils.isNotEmpty(derivationRulePageVO.getEntityObject())) {
            Map<Long, IBizModelDim> bizModelDimMap1 = bizModelFieldMap(ruleDyn, logic.getLong("segment_ownermodel_id"));
            List<DerivationAssociatedConditionVO> derivationAssociatedConditions = derivationRulePageVO.getDerivationAssociatedConditions();
            if(CollectionUtils.isNotEmpty(derivationAssociatedConditions)) {
                model.batchCreateNewEntryRow(ASSOCONDITIONENTRY, derivationAssociatedConditions.size());
                // Captions are looked up only when there are condition rows to fill.
                Map<String, String> fieldNumber2Name = getFieldNumber2Name(derivationRulePageVO);

                for (int i = 0; i < derivationAssociatedConditions.size(); i++) {
                    DerivationAssociatedConditionVO derivationAssociatedConditionVO = derivationAssociatedConditions.get(i);
                    IBizModelDim bizModelDim1 = bizModelDimMap1.get(derivationAssociatedConditionVO.getModelField());
                    if (Objects.nonNull(bizModelDim1)) {
                        model.setValue(getRealValueKey(MODELFIELD), bizModelDim1.getId(), i);
                        model.setValue(MODELFIELD, bizModelDim1.getNameString(), i);
                    }
                    model.setValue(getRealValueKey(ENTITYOBJECTFIELD), derivationAssociatedConditionVO.getAssociatedEntityObjectField(), i);
                    model.setValue(ENTITYOBJECTFIELD, fieldNumber2Name.getOrDefault(derivationAssociatedConditionVO.getAssociatedEntityObjectField(), derivationAssociatedConditionVO.getAssociatedEntityObjectField()), i);
                }
            }
        }
    }

    @NotNull
    private static Map<String, String> getFieldNumber2Name(DerivationRulePageVO derivationRulePageVO) {
        String entityObject = derivationRulePageVO.getEntityObject();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityObject);
        // Only the fields the platform filter offers for this entity get captions here.
        List<FilterField> filterFields = EntityTypeUtil.getFilterFields(new GetFilterFieldsParameter(dataEntityType));

        return filterFields.stream().collect(Collectors.toMap(FilterField::getFullFieldName, FilterField::getFullFieldCaption));
    }

    @NotNull
    private static Map<Long, IBizModelDim> bizModelFieldMap(DynamicObject ruleDyn, long bizModelId) {
        Collection<IBizModelDim> bizModelDimCollection = EpbsModelCacheHelper.get(ruleDyn.getLong("model_id")).getBizModelById(bizModelId).getBizModelDimCollection();
        return bizModelDimCollection.stream().collect(Collectors.toMap(IBaseBizModelDim::getId, Function.identity()));
    }

    /**
     * 初始化新增页面数据
     */
    public static void initNewPageData(IFormView view, IDataModel iDataModel, IPageCache iPageCache) {
        // The setValue calls are wrapped in beginInit and endInit so they are applied as
        // initialisation of a new rule, then updateView shows them.
        iDataModel.beginInit();
        iDataModel.setValue("model", getFormCustomParam(view, "model"));
        //业务领域
        iDataModel.setValue("domain", getFormCustomParam(view, "domain"));
        iDataModel.setValue("rulecategory", getFormCustomParam(view, "categoryName"));

        // As in initPageData, category id and entity go into the page cache, where getRule picks
        // them up on save.
        iPageCache.put("categoryId", getFormCustomParam(view, "categoryId").toString());
        iPageCache.put("categoryEntity", (String) getFormCustomParam(view, "categoryEntity"));
        iDataModel.endInit();
        view.updateView();
    }

    /**
     * 设置数据模型下拉的过滤参数
     */
    public static void setDataModelF7Filters(ListShowParameter param, Long modelId, Long domainId) {
        // Limits the list to business models of the given model and domain whose enable flag is
        // "1".
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("businessdomainid", "=", domainId));
        param.getListFilterParameter().setFilter(filter);
    }

    /**
     * 构建打开维度值界面的参数
     */
    public static FormShowParameter initClickFormShowParameter(BizModelBean bizModel, Long modelId, Long bizModelId) {
        // expressIds is set only when a business model is given; getScopeExpressIds supplies
        // metric field ids and dimension ids of domain fields.
        FormShowParameter fsp = new FormShowParameter();
        if (null != bizModel) {
            fsp.setCustomParam("expressIds", getScopeExpressIds(bizModel));
        }
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("modelid", modelId);
        fsp.setCustomParam("isShareConfig", true);
        fsp.setCustomParam("bizmodelid", bizModelId);
        return fsp;
    }

    

    /**
     * Opens the scope selection dialog for the header scope (rowIdx null) or for one entry cell
     * named by scopesId; an empty display text clears the stored value so no stale JSON is sent,
     * otherwise the stored JSON goes out as "scopes".
     */
    public static void setDataScopeFormShowParam(IFormPlugin form, IFormView view, IDataModel iDataModel, FormShowParameter fsp, String scopesId, Integer rowIdx, String actionId, String caption) {
        fsp.setFormId("emr_rule_factors_select");
        // A primaryKey already set by the caller is kept.
        if (!fsp.getCustomParams().containsKey("primaryKey")) {
            fsp.setCustomParam("primaryKey", SCOPEDF7);
        }
        // In the header case the value is read from scopesId rather than from DATA_SCOPE plus
        // "_value", so the caller must pass that key.
        if (null == rowIdx) {
            if (StringUtils.isEmpty(D.s(iDataModel.getValue(DATA_SCOPE)))) {
                iDataModel.setValue("datascopedimidsjson", "");
                iDataModel.setValue(DATA_SCOPE + "_value", "");
            } else {
                fsp.setCustomParam("scopes", getModelValue(iDataModel, scopesId, null));
            }
        } else {
            // The display column is found by stripping "_value" from scopesId, e.g.
            // "ruleset_value" becomes "ruleset".
            String name = scopesId.replace("_value", "");
            if (StringUtils.isEmpty(D.s(iDataModel.getValue(name, rowIdx)))) {
                iDataModel.setValue(scopesId, "", rowIdx);
            } else {
                String modelValue = D.s(getModelValue(iDataModel, scopesId, rowIdx));
                // A stored single object is wrapped into a JSON array, e.g. {"id":"1"} becomes
                // [{"id":"1"}], so the dialog receives a list either way.
                if (!modelValue.startsWith("[")) {
                    fsp.setCustomParam("scopes", "[" + modelValue + "]");
                } else {
                    fsp.setCustomParam("scopes", modelValue);
                }
            }
        }
        fsp.setCustomParam("isExcludeConfig", "true");
        fsp.setCloseCallBack(new CloseCallBack(form, actionId));
        fsp.setCaption(caption);
        view.showForm(fsp);
    }

    /**
     * Opens the single-select member picker for one business-model field. The dimension is the
     * field's own dimension when the business model knows the field, otherwise FieldInfo's dimId;
     * a saved RuleScopeDim JSON in memStr pre-selects its members and excepts with their ranges.
     */
    public static void openF7(IFormPlugin form, IFormView view, Long modelId, Long bizModelId, FieldInfo fieldInfo, String actionId, String memStr) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Long dimId = fieldInfo.getDimId();
        // isDim is taken from FieldInfo before dimId may be replaced below, so the view filter
        // later depends on FieldInfo, not on the cache.
        boolean isDim = IDUtils.isNotNull(dimId);
        Long fieldId = fieldInfo.getId();
        IBizModelDim dim = emrModelCache.getBizModelById(bizModelId).getBizModelDim(fieldId);
        if (dim != null) {
            dimId = dim.getDimensionId();
        }
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimId);
        Map<Long, Integer> selectedIdRange = new HashMap<>();
        Set<Long> excludeIds = new HashSet<>();
        if (kd.epm.epbs.common.util.StringUtils.isNotBlank(memStr)) {
            RuleScopeDim factorOrScope = JSONUtils.parse(memStr, RuleScopeDim.class);
            if (factorOrScope != null) {
                List<RuleMember> m = factorOrScope.getMembers();
                // The view number comes from the first member, or from the first except when there
                // are no members.
                if (m == null || m.isEmpty()) {
                    m = factorOrScope.getExcepts();
                }
                if (m != null && !m.isEmpty()) {
                    if (kd.epm.epbs.common.util.StringUtils.isNotBlank(m.get(0).getViewNumber())) {
                        f7Param.setViewNumber(m.get(0).getViewNumber());
                    }
                }
                if (factorOrScope.getMembers() != null) {
                    factorOrScope.getMembers().stream()
                            .filter(v -> kd.epm.epbs.common.util.StringUtils.isNotBlank(v.getId()))
                            .forEach(x -> {
                                // Ids and ranges are parsed as numbers, so a non-numeric one
                                // throws NumberFormatException; excepts are put after members, so
                                // an id in both keeps the except's range.
                                Integer integer = selectedIdRange.put(Long.parseLong(x.getId()), Integer.parseInt(x.getRange()));
                            });
                }
                if (factorOrScope.getExcepts() != null) {
                    factorOrScope.getExcepts().stream()
                            .filter(v -> kd.epm.epbs.common.util.StringUtils.isNotBlank(v.getId()))
                            .forEach(x -> {
                                Integer integer = selectedIdRange.put(Long.parseLong(x.getId()), Integer.parseInt(x.getRange()));
                            });

                    // Excepts are also passed as excluded members.
                    factorOrScope.getExcepts().stream()
                            .filter(v -> kd.epm.epbs.common.util.StringUtils.isNotBlank(v.getId()))
                            .forEach(x -> excludeIds.add(Long.parseLong(x.getId())));
                }
            }
        }
        // For a plain field the picker is limited to the views configured on the field when it
        // relates to a dimension library or a model; other relation types add no view filter.
        if (!isDim) {
            BizModelBean bizModelBean = emrModelCache.getBizModelById(bizModelId);
            BizModelFieldBean relationFieldBean = bizModelBean.getBizModelFieldMap().get(fieldId);
            Set<Long> viewIds = new HashSet<>(16);
            if (relationFieldBean != null) {
                if (RelationTypeEnum.DIMLIB.getType().equals(relationFieldBean.getType())) {
                    viewIds.addAll(relationFieldBean.getViewIds());
                } else if (RelationTypeEnum.MODEL.getType().equals(relationFieldBean.getType())) {
                    viewIds.addAll(relationFieldBean.getViewIds());
                }
            }
            if (CollectionUtils.isNotEmpty(viewIds)) {
                f7Param.setViewFilterList(new ArrayList<>(viewIds));
            }
        }
        // Empty selection and exclusion sets are not passed, leaving the picker's defaults.
        if (!selectedIdRange.isEmpty()) {
            f7Param.setSelectIds(selectedIdRange);
        }
        if (!excludeIds.isEmpty()) {
            f7Param.setExcludeMemberIds(excludeIds);
        }
        // Range selection is locked and only one member may be picked; the result comes back
        // through the CloseCallBack with actionId.
        f7Param.setShowExclude(false);
        f7Param.setLockRangeSelect(true);
        f7Param.setMultiSelect(false);
        f7Param.setBizModelId(bizModelId);
        f7Param.setShowCustomProperty(true);
        f7Param.setEnableView(true);
        f7Param.setCanSelectRoot(true);
        f7Param.setShowExclude(false);
        CloseCallBack callBack = new CloseCallBack(form, actionId);
        MemberF7Utils.openF8(view, f7Param, callBack);
    }

    /**
     * 设置结果保存集的弹窗参数
     */
    public static void setResultSaveSetFormShowParam(IFormPlugin form, IFormView view, IDataModel iDataModel, FormShowParameter fsp) {
        // Same clear-or-pass pattern as the scope dialog: an empty display text clears the stored
        // JSON, otherwise the FieldInfo JSON goes out as "datas".
        fsp.setFormId("emr_sharedimfield_select");
        //锁定范围
        fsp.setCustomParam("isLockRange", true);

        if (StringUtils.isEmpty(D.s(iDataModel.getValue(RESULT_SAVE_SET)))) {
            iDataModel.setValue("resultsetdimidsjson", "");
            iDataModel.setValue(RESULT_SAVE_SET + "_value", "");
        } else {
            fsp.setCustomParam("datas", iDataModel.getValue(RESULT_SAVE_SET + "_value"));
        }

        // The plugin recognises this dialog's result by CALLBACK_RESULTSAVESET_SELECT.
        fsp.setCloseCallBack(new CloseCallBack(form, CALLBACK_RESULTSAVESET_SELECT));
        fsp.setCaption(ResManager.loadKDString("目标维度/字段设置", "DimDerivationRuleHelper_2", "epm-emr-formplugin", new Object[0]));
        view.showForm(fsp);
    }

    /**
     * 弹窗回调后设值
     */
    public static void closedCallBackForScopeSelect(IDataModel iDataModel, DynamicObjectCollection collection) {
        // Stores the selection as display text plus a JSON list of RuleScopeDim, the format
        // buildSegmentExpression parses back.
        List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
        String showName = EmrRuleHelper.convertRuleScopeDimToShowValue(scopes);
        String value = JSONUtils.toString(scopes);
        iDataModel.setValue(DATA_SCOPE, showName);
        iDataModel.setValue(DATA_SCOPE + "_value", value);
    }

    /**
     * The business model is the one selected in DATA_MODEL; for an enum field its enum id is
     * copied into FieldInfo before serialising, so the stored JSON carries it.
     */
    public static void closedCallBackForResultSaveSet(IDataModel iDataModel, long modelId, FieldInfo fieldInfo) {
        // 找到对应的字段行
        Long bizModelId = LongUtil.toLong(iDataModel.getValue(DATA_MODEL + "_id"));
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelMap().get(bizModelId);
        IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldInfo.getId());
        if (bizModelDim instanceof BizModelFieldBean) {
            BizModelFieldBean bean = (BizModelFieldBean) bizModelDim;
            fieldInfo.setEunmId(bean.getEnumId());
        }
        // The same JSON goes to resultsetdimidsjson and to the "_value" field; the display text is
        // the field name.
        String pcScopesDimIdsJson = JSONUtils.toString(fieldInfo);
        String pcScopesShowName = fieldInfo.getName();
        iDataModel.setValue("resultsetdimidsjson", pcScopesDimIdsJson);
        iDataModel.setValue(RESULT_SAVE_SET, pcScopesShowName);
        iDataModel.setValue(RESULT_SAVE_SET + "_value", pcScopesDimIdsJson);
    }

    /**
     * Only the first scope is used for the cell: its first member's name is shown and the whole
     * first RuleScopeDim is stored as JSON; an empty result leaves the row unchanged, and a first
     * scope without members throws from get.
     */
    public static void closedCallBackForTargetDimSelect(IDataModel iDataModel, int idx, DynamicObjectCollection collection) {
        List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
        if (scopes.isEmpty()) {
            return;
        }
        String showName = scopes.get(0).getMembers().get(0).getName();
        String value = JSONUtils.toString(scopes.get(0));
        String dimIdsJson = null;
        if (CollectionUtils.isNotEmpty(scopes)) {
            // tardimidsjson still lists the ids of every returned scope, e.g. scopes with ids "10"
            // and "20" give [10,20].
            List<Long> dimIds = scopes.stream().map(ruleScopeDim -> LongUtil.toLong(ruleScopeDim.getId())).collect(Collectors.toList());
            dimIdsJson = JSONUtils.toString(dimIds);
        }
        iDataModel.setValue("tardimidsjson", dimIdsJson, idx);
        iDataModel.setValue(TARGET_DIM, showName, idx);
        iDataModel.setValue(TARGET_DIM + "_value", value, idx);
    }

    /**
     * Turns a member-picker result into one RuleScopeDim per dimension, sorting picks into members
     * and excepts, then keeps the scope of fieldId's dimension and writes its text and JSON into
     * the TARGET_DIM cell of rowIndex; other result types or a field unknown to the business model
     * leave the row unchanged.
     */
    public static void setMember(Long modelId, Long bizModelId, FieldInfo fieldInfo, Object returnData, boolean isLockRange, IDataModel iDataModel, int rowIndex) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof MultiF7Result) {
            Long fieldId = fieldInfo.getId();
            MultiF7Result result = (MultiF7Result) returnData;
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            Map<Long, RuleScopeDim> scopeDims = new HashMap<>();
            for (EpbsSelectedMember obj : result.getSelectedMemberList()) {
                RuleScopeDim scopeDim;
                // Picks are grouped by dimension id; the first pick of a dimension creates the
                // scope and takes its number from the model cache, or "" when the cache has no
                // such dimension.
                if (scopeDims.containsKey(obj.getDimId())) {
                    scopeDim = scopeDims.get(obj.getDimId());
                } else {
                    DimensionBean dimensionById = (DimensionBean) emrModelCache.getDimensionById(obj.getDimId());
                    scopeDim = new RuleScopeDim();
                    scopeDim.setId(Long.toString(obj.getDimId()));
                    scopeDim.setName(obj.getDimName());
                    scopeDim.setNumber(dimensionById == null ? "" : dimensionById.getNumber());
                    scopeDims.put(obj.getDimId(), scopeDim);
                }

                RuleMember member = new RuleMember();
                member.setName(obj.getName());
                member.setNumber(obj.getNumber());
                member.setId(obj.getId().toString());
                member.setViewNumber(obj.getViewNumber());
                // The range is stored as text and its name looked up from RangeEnum; isLockRange
                // below decides whether that name appears in the display text.
                member.setRange(obj.getScope() + "");
                member.setRangeName(RangeEnum.getRangeByVal(obj.getScope()).getName());
                member.setType(obj.getType());

                // Excluded picks go to excepts, others to members; each list is created on its
                // first entry.
                if (obj.isExclude()) {
                    List<RuleMember> excepts = scopeDim.getExcepts();
                    if (excepts != null) {
                        excepts.add(member);
                    } else {
                        scopeDim.setExcepts(new ArrayList<>(Collections.singletonList(member)));
                    }
                } else {
                    List<RuleMember> members = scopeDim.getMembers();
                    if (members != null) {
                        members.add(member);
                    } else {
                        scopeDim.setMembers(new ArrayList<>(Collections.singletonList(member)));
                    }
                }
            }
            IBizModelDim dim = emrModelCache.getBizModelById(bizModelId).getBizModelDim(fieldId);
            if (dim != null) {
                // The kept scope is re-identified by the field id; when the field's dimension id
                // is null the field's own number is used.
                RuleScopeDim scopeDim = scopeDims.getOrDefault(dim.getDimensionId(), null);
                if (scopeDim != null) {
                    scopeDim.setId(fieldId + "");
                    scopeDim.setNumber(IDUtils.isNull(dim.getDimensionId()) ? dim.getNumber() : scopeDim.getNumber());
                }

                // Display text: member names joined by ",", then excepts the same way, the two
                // parts joined by ";" with empty parts dropped; with isLockRange false each name
                // also gets "." and its range name, with it true members A, B and except C give
                // "A,B;C".
                String mem = scopeDim != null && scopeDim.getMembers() != null ? scopeDim.getMembers().stream()
                        .map(x -> x.getName() + (!isLockRange ? "." + x.getRangeName() : "")).collect(Collectors.joining(",")) : "";
                String exc = scopeDim != null && scopeDim.getExcepts() != null ? scopeDim.getExcepts().stream()
                        .map(x -> x.getName() + (!isLockRange ? "." + x.getRangeName() : "")).collect(Collectors.joining(",")) : "";
                String[] arr = {mem, exc};
                String member = Arrays.stream(arr).filter(kd.epm.epbs.common.util.StringUtils::isNotBlank).collect(Collectors.joining(";"));
                // When no scope matched, the cell's display text is empty.
                String memberValue = JSONUtils.toString(scopeDim);
                iDataModel.setValue(TARGET_DIM, member, rowIndex);
                iDataModel.setValue(TARGET_DIM + "_value", memberValue, rowIndex);
            }
        }
    }


    /**
     * Unlike the target-dim callback, every returned scope is kept in both the display text and
     * the JSON list; rulesetdimidsjson stays null when the dialog returns nothing.
     */
    public static void closedCallBackForRuleSetSelect(IDataModel iDataModel, int idx, DynamicObjectCollection collection) {
        List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
        String showName = EmrRuleHelper.convertRuleScopeDimToShowValue(scopes);
        String value = JSONUtils.toString(scopes);
        String dimIdsJson = null;
        if (CollectionUtils.isNotEmpty(scopes)) {
            List<Long> dimIds = scopes.stream().map(ruleScopeDim -> LongUtil.toLong(ruleScopeDim.getId())).collect(Collectors.toList());
            dimIdsJson = JSONUtils.toString(dimIds);
        }
        iDataModel.setValue("rulesetdimidsjson", dimIdsJson, idx);
        iDataModel.setValue(RULE_SET, showName, idx);
        iDataModel.setValue(RULE_SET + "_value", value, idx);
    }

    /**
     * Generic unchecked return: the caller's target type decides the cast, so a mismatch fails
     * with ClassCastException at the call site.
     */
    public static <T> T getFormCustomParam(IFormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }

    /**
     * A null rowIdx reads a header field; any other value reads that row of the property's entry.
     */
    public static Object getModelValue(IDataModel iDataModel, String property, Integer rowIdx) {
        if (null == rowIdx) {
            return iDataModel.getValue(property);
        } else {
            return iDataModel.getValue(property, rowIdx);
        }
    }

    /**
     * Each dim is cast to BizModelFieldBean, so another IBizModelDim type throws
     * ClassCastException; metric fields add their own id and domain fields their dimension id, and
     * a field that is both adds both.
     */
    public static Set<Long> getScopeExpressIds(BizModelBean bizModel) {
        Set<Long> expressIds = new HashSet<>(16);
        if (bizModel != null) {
            bizModel.getBizModelDimMap().forEach((k, dim) -> {
                BizModelFieldBean bizModelBean = (BizModelFieldBean) dim;
                if (bizModelBean.isMetric()) {
                    expressIds.add(bizModelBean.getId());
                }
                if (bizModelBean.isFromDomain()) {
                    expressIds.add(dim.getDimensionId());
                }
            });
        }

        return expressIds;
    }

    /**
     * Falls back to row 0 when nothing is selected; with several rows selected only the first
     * index is returned.
     */
    public static Integer getSelectRowIndex(IFormView view, String entryKey) {
        EntryGrid paramGrid = (EntryGrid) view.getControl(entryKey);
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows == null || selectRows.length < 1) {
            return 0;
        }
        return selectRows[0];
    }

    /**
     * 获取对象类型：1 维度，2 枚举，3 字段
     */
    public static int fileType(FieldInfo field) {
        // The dimension check comes first, so a field with a positive dimId is type 1 even if its
        // data type is ENUMTP.
        if (field.getDimId() > 0) {
            return 1;
        } else {
            if (field.getType() == BizModelErDataTypeEnum.ENUMTP) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    /**
     * 根据json{@link FieldInfo}字段信息返回类型
     */
    public static int fileType(String fieldJson) {
        // Null JSON counts as a plain field (3), so the tarfield column is shown.
        if (null != fieldJson) {
            FieldInfo field = JSON.parseObject(fieldJson, FieldInfo.class);
            return fileType(field);
        }
        return 3;
    }

    /**
     * 根据选择对象的不同，设置可见性
     */
    public static void updateRuleSet(IFormView view, IPageCache iPageCache, int type) {
        // Records the active logic-grid column under "TARGET_FIELD_NUMBER" in the page cache and
        // shows only that column; any type other than 1, 2 or 3 changes nothing.
        switch (type) {
            case 1:
                iPageCache.put("TARGET_FIELD_NUMBER", TARGET_DIM);
                view.setVisible(true, new String[]{TARGET_DIM});
                view.setVisible(false, new String[]{TARGET_FIELD, TARGET_ENUM});
                break;
            case 2:
                iPageCache.put("TARGET_FIELD_NUMBER", TARGET_ENUM);
                view.setVisible(true, new String[]{TARGET_ENUM});
                view.setVisible(false, new String[]{TARGET_DIM, TARGET_FIELD});
                break;
            case 3:
                iPageCache.put("TARGET_FIELD_NUMBER", TARGET_FIELD);
                view.setVisible(true, new String[]{TARGET_FIELD});
                view.setVisible(false, new String[]{TARGET_DIM, TARGET_ENUM});
                break;
            default:
                break;
        }
    }


    public static FieldInfo getFieldInfo(IFormView view, IDataModel iDataModel, IPageCache iPageCache, FormShowParameter fsp) {
        // A target dimension or field must be chosen first; otherwise a tip is shown and null
        // returned, so callers must stop on null.
        String fieldJson = D.s(iDataModel.getValue(RESULT_SAVE_SET + "_value"));
        if (StringUtils.isEmpty(fieldJson)) {
            view.showTipNotification(ResManager.loadKDString("请设置“目标维度/字段”。", "DimDerivationRuleHelper_1", "epm-emr-formplugin", new Object[0]));
            return null;
        }

        FieldInfo field = JSON.parseObject(fieldJson, FieldInfo.class);

        // The selected logic row, 0 when none, is cached under "tardim_ROW_IDX" so it can be read
        // back after the dialog closes.
        Integer rowIdx = getSelectRowIndex(view, DimDerivationRuleHelper.LOGICENTRY);
        iPageCache.put(DimDerivationRuleHelper.TARGET_DIM + "_ROW_IDX", D.s(rowIdx));

        // The dialog is restricted to the target's dimension and single selection.
        if (fsp != null) {
            fsp.setCustomParam("dimIds", Collections.singletonList(field.getDimId()));
            fsp.setCustomParam("dimMultiSelect", false);
        }

        return field;
    }

    /**
     * Writes the RuleBean and the form's derivation settings as an emr_rule_entity record with one
     * logic segment and replaces its template assignments; a number already used by another id in
     * the same domain, model and rule-type group throws KDBizException, and commit also copies
     * scope and expression into the commit fields with segment status "2".
     */
    public static void saveEmrRuleEntity(IDataModel iDataModel, RuleBean ruleBean, boolean commit) {
        Long modelId = D.l(ruleBean.getModelId());
        Long domainId = D.l(ruleBean.getDomainId());
        String number = ruleBean.getNumber();
        long id = D.l(ruleBean.getId());
        QFilter filter = new QFilter("domain", "=", domainId);
        filter.and(new QFilter("model", "=", modelId));

        // When the rule type has a type group in RULE_TYPE_FILTER_CONDITION_MAP, uniqueness and
        // sequence numbering cover only rules of those types; otherwise every rule of the domain
        // and model.
        List<String> ruleTypeList = EmrRuleConstant.RULE_TYPE_FILTER_CONDITION_MAP.get(ruleBean.getRuleType());
        if (CollectionUtils.isNotEmpty(ruleTypeList)) {
            filter.and(new QFilter("ruletype", "in", ruleTypeList));
        }
        // 判断规则编码是否重复
        DynamicObject object = QueryServiceHelper.queryOne("emr_rule_entity", "id,number,sequence", new QFilter[]{filter, new QFilter("number", "=", number)});
        // 编码已被其他规则占用时报错
        if (null != object && object.getLong("id") != id) {
            // The same number fills both placeholders of the message.
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s规则新增失败，已存在编码为%2$s的规则，请调整后再执行手工新增。", "RuleSaveHelper_2", "epm-emr-business", new Object[0]), number, number));
        }

        DynamicObject rule;
        boolean isNew;
        // 规则实体
        if (QueryServiceHelper.exists("emr_rule_entity", id)) {
            rule = BusinessDataServiceHelper.loadSingle(id, "emr_rule_entity");
            isNew = false;
        } else {
            isNew = true;
            rule = BusinessDataServiceHelper.newDynamicObject("emr_rule_entity");
            //如果没有iD的话，需要设置ID
            rule.set("id", id);
            rule.set("creator", RequestContext.get().getCurrUserId());
            rule.set("createtime", new Date());
            rule.set("rulecategory", ruleBean.getCategoryId());
            DynamicObjectCollection seq = QueryServiceHelper.query("emr_rule_entity", "sequence", new QFilter[]{filter});
            // The new sequence is one more than the highest in the same filter scope, e.g.
            // existing 1, 2 and 5 give 6; with no rules it is 1.
            int count = (seq != null ? seq.stream() : Stream.<DynamicObject>empty()).filter(Objects::nonNull).map(dy -> dy.getInt("sequence")).max(Comparator.naturalOrder()).orElse(0);
            //设置规则序号
            rule.set("sequence", count+1);
            rule.set("sourcetype", ruleBean.getSourceType());
            rule.set("ruletype", ruleBean.getRuleType());
        }

        // Model and domain ids are parsed from text, so a non-numeric value throws
        // NumberFormatException; saving sets the rule to ENABLE every time.
        rule.set("model", Long.parseLong(ruleBean.getModelId()));
        rule.set("domain", Long.parseLong(ruleBean.getDomainId()));
        rule.set("number", ruleBean.getNumber());
        rule.set("name", ruleBean.getName());
        rule.set("description", ruleBean.getDescription());
        rule.set("status", RuleStatusEnum.ENABLE.getStatus());
        //设置共享映射ID
        DynamicObjectCollection refRuleMappingList = (DynamicObjectCollection) rule.get("mappingids");

        // Fills the mapping reference collection from the share mapping ids, which getRule sets
        // only when a mapping relation is chosen.
        RuleSaveHelper.fillRefList(refRuleMappingList, ruleBean.getShareMappingIds());
        rule.set("mappingids", refRuleMappingList);

        //更新模板中间表信息
        final List<DynamicObject> ruleAssignTemplates = new ArrayList<>();
        // New assignment rows are built for every template before the transaction and old rows
        // deleted inside it, so the set is replaced, not merged; every row gets the SAVE execute
        // type.
        ruleBean.getTemplates().forEach(template -> {
            DynamicObject ruleAssignTemplate = BusinessDataServiceHelper.newDynamicObject("emr_rule_assigntemplate");
            ruleAssignTemplate.set("rule", rule.getLong("id"));
            ruleAssignTemplate.set("template", template.p1);
            ruleAssignTemplate.set("templategroup", template.p2);
            ruleAssignTemplate.set("executetype", RuleExecuteTypeEnum.SAVE.getValue());
            ruleAssignTemplate.set("creator", RequestContext.get().getCurrUserId());
            ruleAssignTemplate.set("createtime", new Date());
            ruleAssignTemplates.add(ruleAssignTemplate);
        });

        //更新逻辑片段的规则信息并生成表单对象
        DynamicObjectCollection ruleSegments = rule.getDynamicObjectCollection("entryentity");
        // Existing segments are discarded and one segment numbered number plus "_seg_0" is
        // written, e.g. rule R01 gets "R01_seg_0".
        ruleSegments.clear();
        DynamicObject seg = ruleSegments.addNew();
        seg.set("segment_number", number + "_seg_" + 0);
        seg.set("segment_name", ruleBean.getName() + "_seg_" + 0);
        seg.set("segment_ownermodel", iDataModel.getValue(DATA_MODEL));
        seg.set("segment_scope", iDataModel.getValue(DATA_SCOPE + "_value"));
        seg.set("segment_scopeshow", iDataModel.getValue(DATA_SCOPE));
        seg.set("segment_type", "0");
        seg.set("seq", 0);
        // Same string format that initPageData reads back through DerivationRuleHelper.
        seg.set("segment_expression", buildSegmentExpression(iDataModel));
        seg.set("segment_status", "1");
        if (commit) {
            seg.set("segment_commitscope", seg.get("segment_scope"));
            seg.set("segment_commitexpression", seg.get("segment_expression"));
            seg.set("segment_status", "2");
        }

        // Delete, rule save and assignment save run together inside TXUtils.required; the saved id
        // and sequence are then copied back into ruleBean for the caller.
        TXUtils.required(tx -> {
            // 删除模板分配
            if (!isNew) {
                // Only an existing rule can have old assignments, so a new rule skips the delete.
                DeleteServiceHelper.delete("emr_rule_assigntemplate",
                        new QFilter("rule", "=", LongUtil.toLong(ruleBean.getId())).toArray());
            }

            Object[] rules = SaveServiceHelper.save(new DynamicObject[]{rule});
            DynamicObject ruleDy = (DynamicObject) rules[0];
            SaveServiceHelper.save(ruleAssignTemplates.toArray(new DynamicObject[0]));
            ruleBean.setId(Long.toString(ruleDy.getLong("id")));
            ruleBean.setSequence(ruleDy.getInt("sequence"));
        });
    }

    @NotNull
    private static String buildSegmentExpression(IDataModel iDataModel) {
        DerivationRulePageVO derivationRulePageVO = new DerivationRulePageVO();

        //系统模型
        derivationRulePageVO.setDataModel(D.l(iDataModel.getValue(getDynamicObjectIdKey(DATA_MODEL))));
        // The scope "_value" holds the JSON list of RuleScopeDim written by
        // closedCallBackForScopeSelect.
        derivationRulePageVO.setDataModelScopeValue(JSONUtils.parseArray(D.s(iDataModel.getValue(getRealValueKey(DATA_SCOPE))), RuleScopeDim.class));
        derivationRulePageVO.setDataModelScope(D.s(iDataModel.getValue(DATA_SCOPE)));

        //赋值维度的信息
        //如果没有数据则直接组合目标对象的信息
        DynamicObjectCollection dynamicObjects = iDataModel.getEntryEntity(LOGICENTRY);

        // An empty logic grid is read as an associate or mapping rule.
        if (null == dynamicObjects || dynamicObjects.isEmpty()) {
            //公共信息
            derivationRulePageVO.setUpdateType(D.s(iDataModel.getValue(UPDATESET)));
            derivationRulePageVO.setDerivationType(D.s(iDataModel.getValue(DERIVATIONTYPE)));

            //关联派生方式的信息
            derivationRulePageVO.setAssociatedObject(D.s(iDataModel.getValue(ASSOCIATEDOBJECT)));
            derivationRulePageVO.setAssociatedMultiValue(D.s(iDataModel.getValue(ASSOCIATEDMULTIVALUE)));

            //关联对象的选择
            AssociatedObjectTypeEnum associatedObjectTypeEnum = AssociatedObjectTypeEnum.getByValue(derivationRulePageVO.getAssociatedObject());

            //填入关联信息的目标值
            DynamicObjectCollection associatedCondition = iDataModel.getEntryEntity(ASSOCONDITIONENTRY);
            // Each condition row adds one VO with three ids from the "_value" columns of the
            // owning-model field, the associated-model field and the base-data field, plus the
            // entity-object field path as text.
            for (DynamicObject dynamicObject : associatedCondition) {
                DerivationAssociatedConditionVO derivationAssociatedConditionVO = new DerivationAssociatedConditionVO(
                        dynamicObject.getLong(getRealValueKey(MODELFIELD)),
                        dynamicObject.getLong(getRealValueKey(ASSOMODELFIELD)),
                        dynamicObject.getLong(getRealValueKey(EMRBASEDATAFIELD)));
                derivationAssociatedConditionVO.setAssociatedEntityObjectField(dynamicObject.getString(getRealValueKey(ENTITYOBJECTFIELD)));
                derivationRulePageVO.getDerivationAssociatedConditions().add(derivationAssociatedConditionVO);
            }

            //填入关联的系统维度的目标值

            DynamicObjectCollection targetDimValue = iDataModel.getEntryEntity(TARGETDIMVALUEENTRY);
            // Each target-value row adds one VO built the same way from the "1"-suffixed columns.
            for (DynamicObject dynamicObject : targetDimValue) {
                DerivationTargetValueVO derivationTargetValueVO = new DerivationTargetValueVO(
                        dynamicObject.getLong(getRealValueKey(TARGETMODELFIELD)),
                        dynamicObject.getLong(getRealValueKey(ASSOMODELFIELD_1)),
                        dynamicObject.getLong(getRealValueKey(EMRBASEDATAFIELD_1)));
                derivationTargetValueVO.setAssociatedEntityObjectField(dynamicObject.getString(getRealValueKey(ENTITYOBJECTFIELD_1)));
                derivationRulePageVO.getDerivationTargetValues().add(derivationTargetValueVO);
            }

            //根据关联对象的不同进行封装
            if (associatedObjectTypeEnum == AssociatedObjectTypeEnum.EMR_BIZMODEL) {
                derivationRulePageVO.setEmrBizModel(D.l(iDataModel.getValue(getDynamicObjectIdKey(EMRBIZMODEL))));
                derivationRulePageVO.setEmrBizModelFilter(JSONUtils.parseArray(D.s(iDataModel.getValue(getRealValueKey(EMRBIZMODELFILTER))), RuleScopeDim.class));
            }

            if (associatedObjectTypeEnum == AssociatedObjectTypeEnum.ENTITY_OBJECT) {
                derivationRulePageVO.setEntityObject(D.s(iDataModel.getValue(getDynamicObjectIdKey(ENTITYOBJECT))));
                derivationRulePageVO.setEntityObjectFilter(JSONUtils.parse(D.s(iDataModel.getValue(getRealValueKey(ENTITYOBJECTFILTER))), FilterCondition.class));
            }

            //映射关系
            derivationRulePageVO.setMappingRelation(D.l(iDataModel.getValue(getDynamicObjectIdKey(MAPPINGRELATION))));
        } else {

            //公共信息
            derivationRulePageVO.setUpdateType(D.s(iDataModel.getValue(UPDATESET)));
            derivationRulePageVO.setDerivationType(D.s(iDataModel.getValue(DERIVATIONTYPE)));
            // Target text and FieldInfo JSON are saved so initConditionDeriveType can restore the
            // column visibility on load.
            derivationRulePageVO.setTargetDimensionOrField(D.s(iDataModel.getValue(RESULT_SAVE_SET)));
            derivationRulePageVO.setTargetDimensionOrFieldValue(D.s(iDataModel.getValue(getRealValueKey(RESULT_SAVE_SET))));

            //遍历和填入公式定义的内容
            //赋值维度
            for (DynamicObject dy : dynamicObjects) {
                DerivationExpressionVO derivationExpressionVO = new DerivationExpressionVO();
                derivationExpressionVO.setRuleset_value(dy.getString(getRealValueKey(RULE_SET)));
                derivationExpressionVO.setRuleset(dy.getString(RULE_SET));
                derivationExpressionVO.setTardim(dy.getString(TARGET_DIM));
                derivationExpressionVO.setTardim_value(dy.getString(getRealValueKey(TARGET_DIM)));
                derivationExpressionVO.setTarenum(dy.getString(TARGET_ENUM));
                derivationExpressionVO.setTarenum_value(dy.getString(getRealValueKey(TARGET_ENUM)));
                derivationExpressionVO.setTarfield(dy.getString(TARGET_FIELD));
                derivationRulePageVO.getDerivationExpressions().add(derivationExpressionVO);
            }
            return DerivationRuleHelper.formatDerivationRulePageVO(derivationRulePageVO);
        }

        return DerivationRuleHelper.formatDerivationRulePageVO(derivationRulePageVO);
    }

    /**
     * Reads the header fields into a RuleBean of type CONFIG_DERIVATION; saveEmrRuleEntity then
     * inserts or updates under the bean's id.
     */
    public static RuleBean getRule(IDataModel iDataModel, IPageCache iPageCache) {
        Long modelId = D.l(iDataModel.getValue("model_id"));
        Long domainId = D.l(iDataModel.getValue("domain_id"));

        long id = D.l(iDataModel.getValue("ruleid"));
        // An id below 1 means the rule was never saved, so a new global id is generated and used
        // for the insert.
        if (id < 1L) {
            id = DB.genGlobalLongId();
        }

        RuleBean rule = new RuleBean();
        rule.setId(id + "");
        rule.setModelId(Long.toString(modelId));
        rule.setDomainId(Long.toString(domainId));
        rule.setName(D.s(iDataModel.getValue("rulename")));
        rule.setNumber(D.s(iDataModel.getValue("rulenumber")));
        rule.setDescription(D.s(iDataModel.getValue("ruledesc")));
        rule.setSourceType(D.s(iDataModel.getValue("rulesource")));
        rule.setRuleType(RuleTypeEnum.CONFIG_DERIVATION.getValue());
        rule.setStatus(D.s(iDataModel.getValue("rulestatus")));
        rule.setCategoryName(D.s(iDataModel.getValue("rulecategory")));
        // Category id and entity come from the page cache filled by initPageData or
        // initNewPageData.
        rule.setCategoryId(iPageCache.get("categoryId"));
        rule.setCategoryEntity(iPageCache.get("categoryEntity"));
        rule.setSequence(NumberUtil.toInt(iPageCache.get("sequence")));

        // A share mapping id, the relation's id as text, is set only when a mapping relation is
        // chosen.
        if (Objects.nonNull(iDataModel.getValue(MAPPINGRELATION))) {
            rule.setShareMappingIds(Collections.singleton(D.s(iDataModel.getValue(getDynamicObjectIdKey(MAPPINGRELATION)))));
        }
        // Each selected template yields a pair of its id and group id from the row's
        // "fbasedataid", stored by saveEmrRuleEntity as template and templategroup.
        DynamicObjectCollection templates = (DynamicObjectCollection) iDataModel.getValue(TEMPLATES);
        List<Pair<Long, Long>> ruleTemplates = templates.stream()
                .map(template -> Pair.onePair(template.getDynamicObject("fbasedataid").getLong("id"),
                        template.getDynamicObject("fbasedataid").getLong("group"))).collect(Collectors.toList());
        rule.setTemplates(ruleTemplates);

        return rule;
    }

    /**
     * Runs the saved rule once with the given dimension parameters, logging the run as RULE_DEBUG;
     * a non-empty result text for the rule id counts as failure, an empty or absent one as
     * success, and either way an operation log entry with the rule number is written.
     */
    public static void doDebug(AbstractEmrBaseListPlugin plugin, IFormView view, IDataModel iDataModel, Long ruleId, Long modelId, Long domainId, BizRuleExecParam ruleParam) {
        // Parameters are checked before anything runs.
        RuleHelper.checkRuleParam(modelId, domainId, ruleParam);

        Map<String, Object> params = new HashMap<>();
        // 日志类型为：规则调试
        params.put("ruleLogType", RuleLogTypeEnum.RULE_DEBUG);
        // 规则执行参数（维度参数）
        params.put("bizRuleExecCommonParam", ruleParam.getCommonParam());

        // The rule list is created for this single rule id, and its result is looked up by that
        // id.
        Map<Long, String> result = RuleExecuteServiceHelper.executeBizRules(RuleHelper.createRules(modelId, LongUtil.toLong(ruleId), true), params);
        String content = result.get(LongUtil.toLong(ruleId));
        if (StringUtils.isNotEmpty(content)) {
            view.showErrorNotification(ResManager.loadKDString("调试失败，详情请查看执行日志。", "DimDerivationRuleHelper_3", "epm-emr-formplugin", new Object[0]));
            plugin.writeLog((IOperationTypeInfo) OperationTypeEnum.DEBUG, OperationMsgUtil.getDebugFailWithNumber(D.s(iDataModel.getValue("rulenumber"))));
        } else {
            view.showSuccessNotification(ResManager.loadKDString("调试成功，详情请查看执行日志。", "DimDerivationRuleHelper_4", "epm-emr-formplugin", new Object[0]));
            plugin.writeLog((IOperationTypeInfo) OperationTypeEnum.DEBUG, OperationMsgUtil.getDebugSucWithNumber(D.s(iDataModel.getValue("rulenumber"))));
        }
    }

    /**
     * Opens the debug log list for the rule in a main-page tab, or reactivates and refreshes that
     * tab when it is already open.
     */
    public static void executeLog(IFormView view, IDataModel iDataModel, Long ruleId) {
        // 获取主页面实例
        IFormView mainPageView = view.getMainView();
        // 创建弹窗对象
        ListShowParameter formShowParameter = new ListShowParameter();
        // 唯一标识，用于验证view是否已打开
        if (null != ruleId && ruleId > 0L) {
            // The page id is the current page id followed by the rule id, e.g. page "p1" and rule
            // 42 give "p142", so each rule gets one log tab per page.
            String pageId = view.getPageId() + ruleId;
            // 如果此标识存在，则激活并刷新已打开的页面
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childView = mainPageView.getView(pageId);
                childView.activate();
                BillList billList = (BillList) childView.getControl("billlistap");
                billList.refresh();
                // Sends the refresh of the existing tab to the client before returning.
                view.sendFormAction(childView);
                return;
            }
            // Without a positive rule id no page id is set, so the open-tab check is skipped and a
            // new tab opens each time.
            formShowParameter.setPageId(pageId);
        }
        // 将参数打包，显示为窗体
        //弹窗打开为新的tab页
        formShowParameter.setBillFormId("emr_rule_log");
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, view, view.getFormShowParameter().getAppId());
        formShowParameter.setCustomParam("model", iDataModel.getValue("model_id"));
        formShowParameter.setCustomParam("domain", iDataModel.getValue("domain_id"));
        // 日志类型参数，固定传入调试类型
        formShowParameter.setCustomParam("type", RuleLogTypeEnum.RULE_DEBUG.getValue());
        // 设置规则编号参数，锁定规则日志关联的规则
        formShowParameter.setCustomParam("triggerIds", SerializationUtils.toJsonString(Sets.newHashSet(LongUtil.toLong(ruleId))));
        // 显示列表
        view.showForm(formShowParameter);
    }

    /**
     * Opens the execution-parameter dialog with one row per dimension of the domain; its result
     * returns under CALLBACK_EXECUTE_PARAM.
     */
    public static void showDebugForm(AbstractEmrBaseListPlugin plugin, IFormView view, IPageCache pageCache, Long modelId, Long domainId, EmrModelCache emrModelCache, Long ruleId) {
        // 业务领域的维度集合
        Set<Long> dimensions = emrModelCache.getBizModelDomainById(domainId).getDimensions();
        List<Map<String, Object>> paramList = dimensions.stream().map(e -> {
            // Each row map holds only the "dimension" id.
            Map<String, Object> item = new HashMap<>(3);
            item.put("dimension", e);
            return item;
        }).collect(Collectors.toList());

        // 执行参数确认窗口
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("emr_rule_task_param");
        fp.setCustomParam("id", ruleId + "");
        fp.setCustomParam("model", modelId);
        fp.setCustomParam("domain", domainId);
        fp.setCustomParam("paramList", SerializationUtils.toJsonString(paramList));
        fp.getOpenStyle().setShowType(ShowType.Modal);
        fp.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_EXECUTE_PARAM));

        view.showForm(fp);
    }

    /**
     * A null result skips everything; each entry maps a parameter key to a pair of member id and
     * text, both go into the exec param, the ids alone are cached as JSON under DEBUG_PARAMS, and
     * doDebug runs even when the map is empty.
     */
    public static void callBackExecuteParam(AbstractEmrBaseListPlugin plugin, IFormView view, IDataModel iDataModel, IPageCache pageCache, Long modelId, Long domainId, Long ruleId, Map<String, Pair<Long, String>> returnData) {
        if (returnData != null) {
            // 封装执行参数
            BizRuleExecParam ruleParam = new BizRuleExecParam();
            Map<String, Long> debugParamMap = new HashMap<>();
            if (!returnData.isEmpty()) {
                for (Map.Entry<String, Pair<Long, String>> kv : returnData.entrySet()) {
                    ruleParam.addCommonParamPair(kv.getKey(), kv.getValue().p1, kv.getValue().p2);
                    debugParamMap.put(kv.getKey(), kv.getValue().p1);
                }
            }
            String dimIdsJson = SerializationUtils.toJsonString(debugParamMap);
            pageCache.put(DEBUG_PARAMS, dimIdsJson);
            // 调试规则
            doDebug(plugin, view, iDataModel, ruleId, modelId, domainId, ruleParam);
        }
    }

    /**
     * Builds row metadata for this single field of the entity and returns the type at that field's
     * index.
     */
    public static DataType getEntityMetaDataType(String entityName, String field) {
        RowMeta rowMeta = ORM.create().createRowMeta(entityName, field);
        return rowMeta.getDataType(rowMeta.getFieldIndex(field));
    }

    /**
     * Key of a field's stored value, e.g. "ruleset" gives "ruleset_value".
     */
    @NotNull
    public static String getRealValueKey(String key) {
        return key + "_value";
    }

    /**
     * Key of a base-data field's selected id, e.g. "datamodel" gives "datamodel_id".
     */
    @NotNull
    public static String getDynamicObjectIdKey(String key) {
        return key + "_id";
    }

    /**
     * Copies the origin and target base-data ids of a mapping relation into two grids, one row per
     * id in order; both grids are cleared first, and a null relation only logs.
     */
    public static void fillOriginalAndTargetEntry(IDataModel model, DynamicObject mappingRelation) {
        if (Objects.isNull(mappingRelation)) {
            DimDerivationRuleHelper.log.info("映射关系为空");
            return;
        }

        DynamicObjectCollection originDims = mappingRelation.getDynamicObjectCollection("origindimfield");
        DynamicObjectCollection targetDims = mappingRelation.getDynamicObjectCollection("targetdimfield");
        model.deleteEntryData("origindims");
        model.batchCreateNewEntryRow("origindims", originDims.size());

        for (int i = 0; i < originDims.size(); i++) {
            model.setValue("basedatafield", originDims.get(i).get("fbasedataid_id"), i);
        }
        model.deleteEntryData("targetdims");
        model.batchCreateNewEntryRow("targetdims", targetDims.size());
        for (int i = 0; i < targetDims.size(); i++) {
            model.setValue("basedatafield1", targetDims.get(i).get("fbasedataid_id"), i);
        }
    }
}
