/*
 * Drives the edit form for a dimension derivation rule: it loads an existing rule or fills
 * defaults, narrows F7 lookups by model, domain and data model, opens field, filter and scope
 * pickers, and validates, saves, submits, enables, disables and debugs the rule. Each picker
 * dialog is matched back to its caller by a callback id. The entry row a picker acts on travels
 * through the page cache under a "<controlKey>_ROW_IDX" key. Changing a key field (data model,
 * target field, derivation type, associated object, biz model or entity object) asks for
 * confirmation, then either clears the content that depends on it or restores the earlier value
 * from page-cache copies. The page-cache flags "cache_isrefresh" and "cache_isclearparams" are set
 * while the plugin writes values itself, so its own property-change handlers neither prompt again
 * nor reset the commit status.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.derivationrule.enums.AssociatedMultiValueEnum;
import kd.epm.emr.business.rules.derivationrule.enums.AssociatedObjectTypeEnum;
import kd.epm.emr.business.rules.derivationrule.enums.DerivationTypeEnum;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.DimDerivationRuleHelper;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.emr.formplugin.util.FormUtils;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.rules.DerivationUpdateSetEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 维度衍生规则编辑页面
 */
public class DimDerivationRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {

    /**
     * Display keys and their real-value companion keys that resetControlValueExcludeDataScope sets
     * to null. The "_cache_old" and "_cache_new" page-cache entries for each key are removed at
     * the same time, so a later confirmation on one of these fields cannot restore a value from
     * before the reset.
     */
    public static final List<String> NULLABLE_FIELDS =
            Arrays.asList("resultsaveset", DimDerivationRuleHelper.getRealValueKey("resultsaveset"), "emrbizmodel",
                    "emrbizmodelfilter", DimDerivationRuleHelper.getRealValueKey("emrbizmodelfilter"), "emrbasedata",
                    "emrbasedatafilter", DimDerivationRuleHelper.getRealValueKey("emrbasedatafilter"), "entityobject",
                    "entityobjectfilter",
                    DimDerivationRuleHelper.getRealValueKey("entityobjectfilter"));

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A non-null "ruleid" custom parameter opens an existing rule and loads its stored
        // content; without it the helper fills the defaults for a new rule.
        Long ruleId = (Long) getFormCustomParam("ruleid");
        if (IDUtils.isNotNull(ruleId)) {
            DimDerivationRuleHelper.initPageData(getView(), getModel(), getPageCache(), ruleId);
        } else {
            DimDerivationRuleHelper.initNewPageData(getView(), getModel(), getPageCache());
        }

        // The domain is checked only after the page data is initialised. An empty domain raises an
        // error notification, but the form stays open and editable.
        Long domainId = (Long) getModelValue("domain_id");
        if (IDUtils.isNull(domainId)){
            getView().showErrorNotification(ResManager.loadKDString("请选择业务模型。","PcCalcRulePlugin_1","epm-emr-formplugin"));
        }
    }


    /**
     * Narrows F7 lookups: templates by the current model and business domain, data model and biz
     * model lists through the helper's filters, and mapping relations by the chosen data model.
     * Any other key falls to default and gets no extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        switch (name) {
            case "templates":
                evt.addCustomQFilter(new QFilter("model", "=", getModelId()).and("businessdomain", "=", getDomainId()));
                break;
            case "datamodel":
            case "emrbizmodel": {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                DimDerivationRuleHelper.setDataModelF7Filters(param, getModelId(), getDomainId());
            }
            break;
            case "mappingrelation":
                // A mapping relation is filtered by the selected data model's id. Until a data
                // model is chosen, the lookup is cancelled and a tip is shown.
                if(!requireLongValueNonNull(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"), ResManager.loadKDString(
                        "请选择“数据模型”。", "DimDerivationRulePlugin_1", "epm-emr-formplugin"))) {
                    evt.setCancel(true);
                }else {
                    evt.addCustomQFilter(new QFilter("model", "=", getModelId()).and("bizmodel", "=",
                            getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"))));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key here has a case in click, except "emrbasedatafilter", "emrbasedatafield" and
        // "emrbasedatafield1", which reach no branch there. The F7 keys are filtered in
        // beforeF7Select.
        addClickListeners("datascope", "resultsaveset", "ruleset", "tardim", "tarenum", "emrbasedatafilter", "entityobjectfilter", "emrbizmodelfilter",
                "modelfield", "emrbasedatafield", "assomodelfield", "emrbasedatafield1", "assomodelfield1", "targetmodelfield", "entityobjectfield", "entityobjectfield1");
        addF7SelectListener(this, "templates", "datamodel", "emrbasedata", "emrbizmodel", "mappingrelation");
    }

    /**
     * Pre-operation checks. Calling setCancel on args stops the operation before it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            String key = ((AbstractOperate) source).getOperateKey();
            switch (key) {
                case "newentry":
                    // Adding a condition row first rebuilds the rule-set setup from the type the
                    // helper derives from the stored target field value. This keeps new rows
                    // consistent with the current target.
                    int fType = DimDerivationRuleHelper.fileType(D.s(getModelValue("resultsaveset_value")));
                    DimDerivationRuleHelper.updateRuleSet(getView(), getPageCache(), fType);
                    break;
                case "newentry2":
                    int entryRowCount = getModel().getEntryRowCount("targetdimvalueentry");
                    // The count is taken before the new row is added. With 9 rows a tenth is
                    // allowed; with 10 rows the eleventh is refused with a tip.
                    if (entryRowCount >= 10) {
                        getView().showTipNotification(ResManager.loadKDString("目标维度赋值只允许新增10行。",
                                "DimDerivationRulePlugin_17", "epm-emr-formplugin"));
                        args.setCancel(true);
                    }
                    break;
                case "bar_save": {
                    // Only the association checks run before the save. checkResultSaveSet runs
                    // later in _work_save, after the platform save has succeeded.
                    boolean isValid = checkBeforeSave();
                    if (!isValid) {
                        args.setCancel(true);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Validates only associate-type derivation; every other derivation type returns true at once.
     * For an associate rule, the target assignment entry and the association condition entry must
     * both have rows. Then, depending on the associated object type, each target row's source
     * field type is compared with its target field type. The first failure shows a tip naming the
     * 1-based row and returns false.
     */
    private boolean checkBeforeSave() {
        if (isAssociateDerive()) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("targetdimvalueentry");
            if (CollectionUtils.isEmpty(entryEntity)) {
                getView().showTipNotification(ResManager.loadKDString("目标维度赋值不能为空。", "DimDerivationRulePlugin_19", "epm-emr-formplugin"));
                return false;
            }

            DynamicObjectCollection assoConditionEntry = getModel().getEntryEntity("assoconditionentry");
            if (CollectionUtils.isEmpty(assoConditionEntry)) {
                getView().showTipNotification(ResManager.loadKDString("关联条件不能为空。", "DimDerivationRulePlugin_30", "epm-emr-formplugin"));
                return false;
            }

            // The target biz model is looked up in the EPBS model cache using the id of the data
            // model field.
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
            BizModelBean targetBizModel = epbsModelCache.getBizModelById(
                    LongUtil.toLong(getModel().getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"))));

            if (AssociatedObjectTypeEnum.EMR_BIZMODEL.getValue().equals(getModel().getValue("associatedobject"))) {
                // The associated biz model comes from the same cache, using the id of the
                // "emrbizmodel" field.
                BizModelBean associateBizModel = epbsModelCache.getBizModelById(
                        LongUtil.toLong(getModel().getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("emrbizmodel"))));

                // Maps each target field id to the first row index that uses it. Example: rows at
                // index 0 and 2 both target field 1001. At index 2 the key is already present, so
                // the tip names rows 1 and 3.
                Map<Long, Integer> targetModelFieldIdIndex = new HashMap<>();
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);

                    long associateModelFieldId = dynamicObject.getLong(DimDerivationRuleHelper.getRealValueKey("assomodelfield1"));
                    long targetModelFieldId = dynamicObject.getLong(DimDerivationRuleHelper.getRealValueKey("targetmodelfield"));

                    if (targetModelFieldIdIndex.containsKey(targetModelFieldId)) {
                        getView().showTipNotification(ResManager.loadKDString("目标维度赋值中，第%1$s行和第%2$s行目标维度/字段重复，请重新选择。", "DimDerivationRulePlugin_24", "epm-emr-formplugin",
                                targetModelFieldIdIndex.get(targetModelFieldId) + 1, i + 1));
                        return false;
                    }
                    targetModelFieldIdIndex.putIfAbsent(targetModelFieldId, i);


                    // Each field is looked up by id in its own biz model. The two fields match
                    // only when their DB field type enums are identical.
                    IBizModelDim associateField = associateBizModel.getBizModelDim(associateModelFieldId);
                    IBizModelDim targetField = targetBizModel.getBizModelDim(targetModelFieldId);
                    if (!isDataTypeMatch(associateField, targetField)) {
                        getView().showTipNotification(ResManager.loadKDString("目标维度赋值中，第%1$s行关联对象字段“%2$s”的字段类型与目标维度/字段“%3$s”的字段类型不一致，请重新选择。",
                                "DimDerivationRulePlugin_21",
                                "epm-emr-formplugin", i + 1, dynamicObject.getString("assomodelfield1"), dynamicObject.getString("targetmodelfield")));
                        return false;
                    }
                }
            }

            if(AssociatedObjectTypeEnum.ENTITY_OBJECT.getValue().equals(getModel().getValue("associatedobject"))){

                // For an entity object, the value under the data model id key of "entityobject" is
                // turned into a string and used as the entity number for the metadata lookup.
                String entityNumber =String.valueOf((Object) getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("entityobject")));

                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    long targetModelFieldId = dynamicObject.getLong(DimDerivationRuleHelper.getRealValueKey("targetmodelfield"));

                    BizModelErDataTypeEnum targetFieldDataType = targetBizModel.getBizModelDim(targetModelFieldId).getDataType();
                    // The helper reads the source field's data type from entity metadata, using
                    // the entity number and the field key stored in the row's "entityobjectfield1"
                    // real-value column.
                    DataType baseDataFieldDataType = DimDerivationRuleHelper.getEntityMetaDataType(entityNumber, dynamicObject.getString(DimDerivationRuleHelper.getRealValueKey("entityobjectfield1")));
                    if (!isDataTypeMatch(baseDataFieldDataType, targetFieldDataType)) {
                        getView().showTipNotification(ResManager.loadKDString("目标维度赋值分录中，第%1$s行实体对象字段“%2$s”的字段类型与目标维度/字段“%3$s”的字段类型不一致，请重新选择。",
                                "DimDerivationRulePlugin_28", "epm-emr-formplugin",  i + 1, dynamicObject.getString("entityobjectfield1"), dynamicObject.getString("targetmodelfield")));
                        return false;
                    }
                }
            }


        }
        return true;
    }

    /**
     * The target type decides. A string target accepts any source type. A decimal target needs a
     * source whose Java type is a Number subtype; for example BigDecimal passes and String fails.
     * A date target needs a Date subtype. Every other target type is rejected.
     */
    private boolean isDataTypeMatch(DataType baseDataFieldDataType, BizModelErDataTypeEnum targetFieldDataType) {
        // 如果目标字段是字符串，没有约束
        if (targetFieldDataType.isString()) {
            return true;
        }
        if (targetFieldDataType.isDecimal()) {
            return Number.class.isAssignableFrom(baseDataFieldDataType.getJavaType());
        }
        if (targetFieldDataType.isDate()) {
            return Date.class.isAssignableFrom(baseDataFieldDataType.getJavaType());
        }

        return false;

    }

    /**
     * Compares getDbFieldDateTypeEnum of both fields by identity, so two biz model fields match
     * only when they share that storage type.
     */
    private boolean isDataTypeMatch(IBizModelDim associateField, IBizModelDim targetField) {
        return associateField.getDataType().getDbFieldDateTypeEnum()
                == targetField.getDataType().getDbFieldDateTypeEnum();

    }

    private boolean isAssociateDerive() {
        // The constant's value is the receiver of equals, so a null derivation type gives false
        // rather than an exception.
        return DerivationTypeEnum.ASSOCIATE.getValue().equals(getModel().getValue("derivationtype"));
    }


    private boolean checkResultSaveSet() {
        // The column checked in each condition row is named by the "TARGET_FIELD_NUMBER"
        // page-cache entry. An empty logicentry passes. The first row whose target value is empty
        // raises an error and fails the check.
        String field = D.s(getPageCache().get("TARGET_FIELD_NUMBER"));
        DynamicObjectCollection entities = this.getModel().getEntryEntity("logicentry");
        for (DynamicObject dy : entities) {
            if (StringUtils.isEmpty(dy.getString(field))) {
                this.getView().showErrorNotification(ResManager.loadKDString("条件表达式配置中目标值未设置。", "DimDerivationRulePlugin_8", "epm-emr-formplugin"));
                return false;
            }
        }

        return true;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String oprKey = args.getOperateKey();
        // Read once here for the branches that need the id of a saved rule; it is null for a rule
        // that has not been saved yet.
        Long ruleId = LongUtil.toLong(getModel().getValue("ruleid"));

        switch (oprKey) {
            case "bar_save":
                _work_save(args);
                break;
            case "bar_refresh":
                _work_refresh();
                break;
            case "bar_submit":
                _work_submit(args);
                break;
            case "bar_enable":
                switchRuleStatus(RuleStatusEnum.ENABLE);
                writeLog((IOperationTypeInfo) OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber((String) getModelValue("rulenumber")));
                break;
            case "bar_disable":
                switchRuleStatus(RuleStatusEnum.DISABLE);
                writeLog((IOperationTypeInfo) OperationTypeEnum.DISABLE, OperationMsgUtil.getEnableFailWithNumber((String) getModelValue("rulenumber")));
                break;
            case "bar_debug":
                // Debugging needs a saved rule id and no pending edits. Otherwise a tip is shown
                // and the debug form does not open.
                if (IDUtils.isNull(ruleId)) {
                    getView().showTipNotification(ResManager.loadKDString("请保存规则。", "DimDerivationRulePlugin_11", "epm-emr-formplugin"));
                    return;
                }
                // 判断实体数据是否有更改
                if (getModel().getDataChanged()) {
                    getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "PcCalcRulePlugin_6", "epm-emr-formplugin"));
                    return;
                }

                // Model and domain ids are taken from the form model. They are passed to the debug
                // form together with the EMR model cache for that model.
                Long modelId = (Long) getModelValue("model_id");
                Long domainId = (Long) getModelValue("domain_id");
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
                DimDerivationRuleHelper.showDebugForm(this, getView(), getPageCache(), modelId, domainId, emrModelCache, ruleId);
                break;
            case "bar_executelog":
                DimDerivationRuleHelper.executeLog(getView(), getModel(), ruleId);
                break;
            case "bar_close":
                // Closing with unsaved changes first asks for confirmation. The "closeConfirm"
                // callback closes the view only when the answer is Yes.
                if (getModel().getDataChanged()) {
                    this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否退出？", "DimDerivationRulePlugin_2", "epm-emr-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
                } else {
                    this.getView().close();
                }
                break;
        }
    }


    /**
     * Refused while edits are unsaved. Otherwise the new status is persisted through
     * RuleSaveHelper first and only then copied onto the form.
     */
    private void switchRuleStatus(RuleStatusEnum ruleStatus) {
        if (getModel().getDataChanged()) {
            getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "PcCalcRulePlugin_6", "epm-emr-formplugin"));
            return;
        }
        Object ruleId = getModel().getValue("ruleid");
        RuleSaveHelper.updateRuleStatus(LongUtil.toLong(ruleId), ruleStatus.getStatus());
        // The status is written between beginInit and endInit, then the field is redrawn and the
        // dirty flag cleared. This keeps the form from counting the write as a user edit.
        getModel().beginInit();
        getModel().setValue("rulestatus", ruleStatus.getStatus());
        getModel().endInit();
        getView().updateView("rulestatus");
        this.getModel().setDataChanged(false);
        getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "PcCalcRulePlugin_21", "epm-emr-formplugin"));
    }


    /**
     * Prompts only when the data has changed. The reload itself happens in the "refreshConfirm"
     * branch of confirmCallBack. When nothing has changed, this method does nothing.
     */
    private void _work_refresh() {
        if (getModel().getDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否刷新？", "PcCalcRulePlugin_3", "epm-emr-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshConfirm", this));
        }
    }


    private void _work_save(AfterDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        // Persists only when the platform save succeeded and every condition row has a target
        // value. The rule is stored with false as the last argument, while a confirmed submit
        // passes true.
        if (args.getOperationResult().isSuccess() && checkResultSaveSet()) {

            RuleBean ruleBean = DimDerivationRuleHelper.getRule(model, getPageCache());

            DimDerivationRuleHelper.saveEmrRuleEntity(model, ruleBean, false);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PcCalcRulePlugin_2", "epm-emr-formplugin"));

            // The stored rule's id is written back so later saves and bar_debug refer to the same
            // rule. The commit status becomes "1"; it is "0" after edits and "2" after a submit.
            model.setValue("ruleid", D.l(ruleBean.getId()));
            model.setValue("rulescommitstatus", "1");
            model.setDataChanged(false);
            this.getView().updateView();
        }
    }

    private void _work_submit(AfterDoOperationEventArgs args) {
        // Submit runs the same result check, then asks for confirmation, because submitting copies
        // the debug version's content over the running version. The actual save happens in the
        // "commitCallBack" branch.
        if (args.getOperationResult().isSuccess() && checkResultSaveSet()) {
            getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "PcCalcRulePlugin_20", "epm-emr-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        // Before the target field changes, its display value and real value are copied into the
        // page cache so that cancelling "changeSaveSet" can restore them. The copy is skipped
        // while params are being cleared, so it keeps the value from before the user's change.
        if (e.getProperty().getName().equals("resultsaveset") &&
                !Boolean.parseBoolean(getPageCache().get("cache_isclearparams"))) {
            getPageCache().put("cache_resultsaveset", (String) this.getModel().getValue("resultsaveset"));
            getPageCache().put("cache_resultsaveset_val", D.s(this.getModel().getValue(DimDerivationRuleHelper.getRealValueKey("resultsaveset"))));
        }


        String keyName = e.getProperty().getName();
        // A prompt is suppressed while either guard flag is set, because the change is then
        // written by the plugin during a refresh, a restore or a clear.
        boolean showConfirmForm = !Boolean.parseBoolean(getPageCache().get("cache_isrefresh")) && !Boolean.parseBoolean(getPageCache().get("cache_isclearparams"));
        switch (keyName) {
            case "derivationtype":
                // Only a change that carries a change set is examined. cacheAndShowConfirm decides
                // whether the user is actually asked.
                if (showConfirmForm && ArrayUtils.isNotEmpty(e.getChangeSet())) {
                    cacheAndShowConfirm(e, keyName, ResManager.loadKDString("修改推导方式会清空所有已设置的规则内容，是否确认修改？", "DimDerivationRulePlugin_16", "epm-emr-formplugin"));
                }
                break;
            case "associatedobject":
                if (showConfirmForm && ArrayUtils.isNotEmpty(e.getChangeSet())) {
                    cacheAndShowConfirm(e, keyName, ResManager.loadKDString("修改关联对象会清空所有已设置的规则内容，是否确认修改？", "DimDerivationRulePlugin_15", "epm-emr-formplugin"));
                }
                break;
            case "emrbizmodel":
                if (showConfirmForm && ArrayUtils.isNotEmpty(e.getChangeSet())) {
                    cacheAndShowConfirm(e, keyName, ResManager.loadKDString("修改管报模型会清空所有已设置的规则内容，是否确认修改？", "DimDerivationRulePlugin_20", "epm-emr-formplugin"));
                }
                break;
            case "entityobject":
                if (showConfirmForm && ArrayUtils.isNotEmpty(e.getChangeSet())) {
                    cacheAndShowConfirm(e, keyName, ResManager.loadKDString("修改实体对象会清空所有已设置的规则内容，是否确认修改？", "DimDerivationRulePlugin_29", "epm-emr-formplugin"));
                }
                break;
        }
    }

    private void cacheAndShowConfirm(PropertyChangedArgs e, String keyName, String message) {
        // Both values are serialized to strings so they can be compared and kept in the page
        // cache. Only the first entry of the change set is used.
        String newValue = serialString(e.getChangeSet()[0].getNewValue());
        String oldValue = serialString(e.getChangeSet()[0].getOldValue());

        // No prompt is shown when nothing changed, or when a field moves from empty to its first
        // value and no earlier old value is cached. Example: first choosing a biz model (old null,
        // no cache) is accepted silently. Changing it later (old non-null) caches both values and
        // opens the confirmation.
        if (!Objects.equals(newValue, oldValue)
                && (oldValue != null || getPageCache().get(keyName + "_cache_old") != null)) {
            getPageCache().put(keyName + "_cache_new", newValue);
            // The old value is stored only when it is non-null. If the field was empty but an
            // earlier old value is cached, that earlier value stays and is restored on cancel.
            if (Objects.nonNull(oldValue)) {
                getPageCache().put(keyName + "_cache_old", oldValue);
            }

            // The dirty flag is cleared while the dialog is open. dealConfirmAction then writes
            // either the confirmed new value or the cached old one.
            this.getModel().setDataChanged(false);
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(keyName, this));
        }
    }

    @Nullable
    private String serialString(Object value) {
        // A null value stays null, so "no value" can be told apart from any serialized value in
        // the comparison above.
        return value == null ? null : ObjectSerialUtil.toByteSerialized(value);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case "datamodel":
                // The confirmation appears only when an existing data model is replaced. The old
                // id is passed as the dialog's custom value so that "changeDataModel" can restore
                // it on cancel.
                if (!Boolean.parseBoolean(getPageCache().get("cache_isclearparams")) && ArrayUtils.isNotEmpty(e.getChangeSet())) {
                    DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    if (oldValue != null) {
                        this.getView().showConfirm("", ResManager.loadKDString("修改数据模型会清空所有已设置的规则内容，是否确认修改？", "DimDerivationRulePlugin_3", "epm-emr-formplugin"),
                                null, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("changeDataModel", this), null, oldValue.getString("id"));
                    }
                }
                break;
            case "resultsaveset":
                if (!Boolean.parseBoolean(getPageCache().get("cache_isclearparams")) && ArrayUtils.isNotEmpty(e.getChangeSet())) {
                    // The prompt appears only when both old and new values are present. Clearing
                    // the target or setting it for the first time goes through without asking.
                    String oldValue = D.s(e.getChangeSet()[0].getOldValue());
                    String newValue = D.s(e.getChangeSet()[0].getNewValue());
                    if (newValue != null && oldValue != null) {
                        this.getView().showConfirm("", ResManager.loadKDString("修改目标维度/字段会清空所有已设置的规则内容，是否确认修改？", "DimDerivationRulePlugin_4", "epm-emr-formplugin"),
                                null, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("changeSaveSet", this), null, oldValue);
                    }
                }
                break;
            case "mappingrelation":
                // Picking a mapping relation fills the original and target entries from it at
                // once, without a confirmation.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DimDerivationRuleHelper.fillOriginalAndTargetEntry(getModel(), newValue);
                break;
            case "entityobjectfilter":
                // Blank filter text means the filter was cleared, so the stored condition JSON is
                // dropped as well. This keeps the display and the real value in step.
                Object filterValue = e.getChangeSet()[0].getNewValue();
                if (Objects.isNull(filterValue) || StringUtils.isBlank(filterValue.toString())) {
                    getModel().setValue(DimDerivationRuleHelper.getRealValueKey("entityobjectfilter"), null);
                }
                break;

            default:
                // Any other edit marks the rule as changed ("0"), except during a refresh. The two
                // status fields are excluded because they are set by save, submit and status code;
                // without the exclusion, writing "rulescommitstatus" here would run this branch
                // again.
                if (!Boolean.parseBoolean(getPageCache().get("cache_isrefresh"))
                        && !"rulescommitstatus".equals(keyName) && !"rulestatus".equals(keyName)) {
                    getModel().setValue("rulescommitstatus", "0");
                }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            case "datascope":
                // The data model id must be set before the scope form opens; without it a tip is
                // shown and nothing opens.
                if (requireLongValueNonNull(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"), ResManager.loadKDString(
                        "请选择“数据模型”。", "DimDerivationRulePlugin_1", "epm-emr-formplugin"))) {
                    FormShowParameter fsp = getFormShowParameter();
                    DimDerivationRuleHelper.setDataScopeFormShowParam(this, getView(), getModel(), fsp,
                            "datascope_value", null, "callback_scope_select", ResManager.loadKDString("数据范围", "DimDerivationRulePlugin_5", "epm-emr-formplugin"));
                }
                break;
            case "resultsaveset":
                if (requireLongValueNonNull(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"), ResManager.loadKDString(
                        "请选择“数据模型”。", "DimDerivationRulePlugin_1", "epm-emr-formplugin"))) {
                    FormShowParameter fsp = getFormShowParameter();
                    DimDerivationRuleHelper.setResultSaveSetFormShowParam(this, getView(), getModel(), fsp);
                }
                break;
            case "ruleset": {
                if (requireLongValueNonNull(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"), ResManager.loadKDString(
                        "请选择“数据模型”。", "DimDerivationRulePlugin_1", "epm-emr-formplugin"))) {
                    // The selected logicentry row index is cached so that
                    // "callback_ruleset_select" writes its result back to that same row.
                    Integer rowIdx = DimDerivationRuleHelper.getSelectRowIndex(getView(), "logicentry");
                    getPageCache().put("ruleset_ROW_IDX", D.s(rowIdx));
                    // 打开弹窗，新增/编辑条件设置
                    FormShowParameter fsp = getFormShowParameter();
                    // The "isDimDerivationCondition" flag tells the shared scope form that it is
                    // editing a condition. The current row's "ruleset_value" is passed as the
                    // value to edit.
                    fsp.getCustomParams().put("isDimDerivationCondition", "true");
                    DimDerivationRuleHelper.setDataScopeFormShowParam(this, getView(), getModel(), fsp,
                            "ruleset_value", rowIdx,
                            "callback_ruleset_select", ResManager.loadKDString("条件设置", "DimDerivationRulePlugin_6", "epm-emr-formplugin"));
                }
                break;
            }
            case "tardim": {
                if (requireLongValueNonNull(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"), ResManager.loadKDString(
                        "请选择“数据模型”。", "DimDerivationRulePlugin_1", "epm-emr-formplugin"))) {
                    Integer rowIdx = DimDerivationRuleHelper.getSelectRowIndex(getView(), "logicentry");
                    // 获取表达式设置值，目标对象的值:目标维度or目标字段
                    FormShowParameter fsp = getFormShowParameter();
                    // The helper works out the target field from the current settings. A null
                    // result means there is no usable target, and the click ends without opening a
                    // picker.
                    FieldInfo field = DimDerivationRuleHelper.getFieldInfo(getView(), getModel(), getPageCache(), fsp);
                    if (null == field) {
                        break;
                    }
                    Long bizModelId = LongUtil.toLong(getModel().getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel")));
                    // The member F7 opens with the row's current "tardim_value" preselected. Its
                    // result returns as "callback_tardim_select".
                    DimDerivationRuleHelper.openF7(this, getView(), getModelId(), bizModelId, field,
                            "callback_tardim_select", D.s(getModel().getValue("tardim_value", rowIdx)));
                }
                break;
            }
            case "tarenum": {
                if (requireLongValueNonNull(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"), ResManager.loadKDString(
                        "请选择“数据模型”。", "DimDerivationRulePlugin_1", "epm-emr-formplugin"))) {
                    // 获取表达式设置值，目标对象的值:目标枚举值
                    FormShowParameter fsp = getFormShowParameter();
                    FieldInfo field = DimDerivationRuleHelper.getFieldInfo(getView(), getModel(), getPageCache(), fsp);
                    if (null == field) {
                        break;
                    }
                    // The enum picker is built from the target field's enum id within the current
                    // model. Its result returns as "callback_tarenum_select".
                    long modelId = getModelId();
                    EnumValueF7Util.getTreeListF7Context(modelId, field.getEunmId());
                    EnumValueF7Util.openF7(getView(), modelId,
                            EnumValueF7Util.getTreeListF7Context(modelId, field.getEunmId()),
                            new CloseCallBack(this, "callback_tarenum_select"));
                }
                break;
            }
            case "emrbizmodelfilter": {
                // 管报模型过滤
                if (requireLongValueNonNull(DimDerivationRuleHelper.getDynamicObjectIdKey("emrbizmodel"), ResManager.loadKDString("请先选择“管报模型”",
                        "DimDerivationRulePlugin_14", "epm-emr-formplugin"))) {
                    Long bizModelId = LongUtil.toLong(getModel().getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("emrbizmodel")));
                    long modelId = getModelId();
                    EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
                    BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
                    FormShowParameter fsp = DimDerivationRuleHelper.initClickFormShowParameter(bizModel, modelId, bizModelId);
                    fsp.getCustomParams().remove("expressIds");
                    DimDerivationRuleHelper.setDataScopeFormShowParam(this, getView(), getModel(), fsp,
                            DimDerivationRuleHelper.getRealValueKey("emrbizmodelfilter"), null, controlKey, ((TextEdit) getControl("emrbizmodelfilter")).getDisplayName().getLocaleValue());
                }
                break;
            }
            case "modelfield":
            case "targetmodelfield": {
                if (requireLongValueNonNull(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"), ResManager.loadKDString(
                        "请选择“数据模型”。", "DimDerivationRulePlugin_1", "epm-emr-formplugin"))) {
                    Integer rowIdx;
                    // The same field picker serves two entries: association conditions
                    // ("modelfield") and target assignments ("targetmodelfield"). The row comes
                    // from the entry that owns the clicked column and is cached under
                    // "<controlKey>_ROW_IDX" for the callback.
                    if ("modelfield".equals(controlKey)) {
                        rowIdx = DimDerivationRuleHelper.getSelectRowIndex(getView(), "assoconditionentry");
                    } else {
                        rowIdx = DimDerivationRuleHelper.getSelectRowIndex(getView(), "targetdimvalueentry");
                    }
                    getPageCache().put(controlKey + "_ROW_IDX", String.valueOf(rowIdx));
                    openFieldSelectForm("datamodel", controlKey, rowIdx);
                }
                break;
            }
            case "assomodelfield":
            case "assomodelfield1": {
                // Fields of the associated biz model can be picked only once a biz model is
                // chosen. The row is resolved per entry, as in the branch above.
                if (requireLongValueNonNull(DimDerivationRuleHelper.getDynamicObjectIdKey("emrbizmodel"), ResManager.loadKDString("请先选择“管报模型”",
                        "DimDerivationRulePlugin_14", "epm-emr-formplugin"))) {
                    Integer rowIdx;
                    if ("assomodelfield".equals(controlKey)) {
                        rowIdx = DimDerivationRuleHelper.getSelectRowIndex(getView(), "assoconditionentry");
                    } else {
                        rowIdx = DimDerivationRuleHelper.getSelectRowIndex(getView(), "targetdimvalueentry");
                    }
                    getPageCache().put(controlKey + "_ROW_IDX", String.valueOf(rowIdx));
                    openFieldSelectForm("emrbizmodel", controlKey, rowIdx);
                }
                break;
            }
            case "entityobjectfilter":
                // 实体过滤
                Object entityObject = Objects.requireNonNull(getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("entityobject")),
                        ResManager.loadKDString("请先选择“实体对象”。", "DimDerivationRulePlugin_27", "epm-emr-formplugin"));

                FormShowParameter entityFsp = new FormShowParameter();
                // The filter form receives the entity number and the current condition JSON, so an
                // existing filter reopens for editing. The callback id is the control key.
                entityFsp.setCustomParam("entityNumber", entityObject);
                entityFsp.setCustomParam("filterCondition", getValue(DimDerivationRuleHelper.getRealValueKey("entityobjectfilter")));
                entityFsp.setCloseCallBack(new CloseCallBack(this, controlKey));
                FormUtils.openModalForm(getView(), "emr_entityobject_filter", entityFsp);

                break;
            case "entityobjectfield":
            case "entityobjectfield1":
                Object fieldEntityObject = Objects.requireNonNull(getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("entityobject")),
                        ResManager.loadKDString("请先选择“实体对象”。", "DimDerivationRulePlugin_27", "epm-emr-formplugin"));
                // As in the biz-model field branches, the row comes from the entry that owns the
                // clicked column.
                Integer rowIdx;
                if ("entityobjectfield".equals(controlKey)) {
                    rowIdx = DimDerivationRuleHelper.getSelectRowIndex(getView(), "assoconditionentry");
                } else {
                    rowIdx = DimDerivationRuleHelper.getSelectRowIndex(getView(), "targetdimvalueentry");
                }
                getPageCache().put(controlKey + "_ROW_IDX", String.valueOf(rowIdx));
                openEntityObjectFieldSelectForm(fieldEntityObject, controlKey, rowIdx);
                break;
        }
    }

    /**
     * Passes the row's current field key as the preselection, along with the entity number. The
     * dialog has a fixed size of 600 by 400 pixels. The callback id is the control key, which
     * closedCallBack handles together with the other field pickers.
     */
    private void openEntityObjectFieldSelectForm(Object entityObjectValue, String controlKey, Integer rowIdx) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("selectfieldid", getModel().getValue(DimDerivationRuleHelper.getRealValueKey(controlKey), rowIdx));
        fsp.setCustomParam("entityNumber", entityObjectValue);

        fsp.setCloseCallBack(new CloseCallBack(this, controlKey));
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("400px");
        styleCss.setWidth("600px");
        fsp.getOpenStyle().setInlineStyleCss(styleCss);
        FormUtils.openModalForm(getView(), "emr_entityobjectfield", fsp);
    }

    /**
     * dataModel names the form field ("datamodel" or "emrbizmodel") whose id selects the biz model
     * to pick from. The row's real-value column supplies the preselected field id.
     */
    private void openFieldSelectForm(String dataModel, String controlKey, Integer rowIdx) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("bizmodel", getValue(DimDerivationRuleHelper.getDynamicObjectIdKey(dataModel)));
        fsp.setCustomParam("model", getModelId());
        fsp.setCustomParam("selectfieldid", getModel().getValue(DimDerivationRuleHelper.getRealValueKey(controlKey), rowIdx));
        fsp.setCloseCallBack(new CloseCallBack(this, controlKey));
        FormUtils.openModalForm(getView(), "emr_bizmodelfield_select", fsp);
    }

    @NotNull
    private FormShowParameter getFormShowParameter() {
        Long bizModelId = LongUtil.toLong(getModel().getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel")));
        long modelId = getModelId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        return DimDerivationRuleHelper.initClickFormShowParameter(bizModel, modelId, bizModelId);
    }

    /**
     * Reads the named field and converts it to Long. An id that IDUtils treats as null counts as
     * missing: a tip is shown and false is returned. It is used with the data model and biz model
     * id keys.
     */
    private boolean requireLongValueNonNull(String emrbasedata, String tipMessage) {
        Long emrbasedataId = LongUtil.toLong(getValue(emrbasedata));
        if (IDUtils.isNull(emrbasedataId)) {
            getView().showTipNotification(tipMessage);
            return false;
        }
        return true;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionKey = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return means the dialog closed without a result, so none of the cases run.
        if (returnData == null) {
            return;
        }
        switch (actionKey) {
            case "callback_ruleset_select": {
                // The rule-set result is applied to the row index cached when the picker opened.
                DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
                DimDerivationRuleHelper.closedCallBackForRuleSetSelect(getModel(), D.i(getPageCache().get("ruleset_ROW_IDX")), collection);
                break;
            }
            case "callback_scope_select": {
                DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
                DimDerivationRuleHelper.closedCallBackForScopeSelect(getModel(), collection);
                break;
            }
            case "callback_condition_select": {
                // Only the first FieldInfo is used. After the target field is written, the
                // rule-set setup is rebuilt from its type, as in "newentry".
                List<FieldInfo> mapList = (List<FieldInfo>) returnData;
                if (!mapList.isEmpty()) {
                    DimDerivationRuleHelper.closedCallBackForResultSaveSet(getModel(), getModelId(), mapList.get(0));
                    int fType = DimDerivationRuleHelper.fileType(D.s(getModelValue("resultsaveset_value")));
                    DimDerivationRuleHelper.updateRuleSet(getView(), getPageCache(), fType);
                }
                break;
            }
            case "callback_tardim_select": {
                // 规则表达式>目标维度字段选中
                FieldInfo field = DimDerivationRuleHelper.getFieldInfo(getView(), getModel(), getPageCache(), null);
                if (null != field) {
                    DimDerivationRuleHelper.setMember(getModelId(), LongUtil.toLong(getModel().getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("datamodel"))),
                            field, returnData, true, getModel(), D.i(getPageCache().get("tardim_ROW_IDX")));
                }
                break;
            }
            case "callback_tarenum_select": {
                // 表达式>目标枚举字段选中
                if (returnData instanceof List) {
                    List<ListSelectedRow> list = (List<ListSelectedRow>) returnData;
                    String value = JSONUtils.toString(list.get(0));
                    int idx = D.i(getPageCache().get("tardim_ROW_IDX"));
                    getModel().setValue("tarenum_value", value, idx);
                    getModel().setValue("tarenum", list.get(0).getName(), idx);
                }
                break;
            }
            case "execute_param": {
                // 诊断成员返回后
                if (returnData instanceof Map) {
                    Long ruleId = LongUtil.toLong(getModel().getValue("ruleid"));
                    long modelId = getModelId();
                    Map<String, Pair<Long, String>> mapData = (Map<String, Pair<Long, String>>) returnData;
                    // An empty map means no member range was given, and an error is shown.
                    // Otherwise the execution runs inside a metrics call labelled with the model
                    // id, the rule id and the parameters as JSON.
                    if (mapData.isEmpty()) {
                        getView().showErrorNotification(ResManager.loadKDString("请配置调试的维持成员范围。", "DimDerivationRulePlugin_9", "epm-emr-formplugin"));
                        break;
                    }
                    EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_DERIVATION_RULE,
                            MetricsLabelBuilder.create()
                                    .modelId(modelId)
                                    .addLabel("ruleId", ruleId)
                                    .addLabel("param", JSONUtils.toString(mapData))
                            , () -> DimDerivationRuleHelper.callBackExecuteParam(this, getView(), getModel(), getPageCache(),
                                    modelId, getDomainId(), ruleId, mapData));
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("请配置调试的维持成员范围。", "DimDerivationRulePlugin_9", "epm-emr-formplugin"));
                }
                break;
            }
            case "entityobjectfield":
            case "entityobjectfield1":
            case "emrbasedatafield":
            case "emrbasedatafield1":
            case "assomodelfield":
            case "assomodelfield1":
            case "targetmodelfield":
            case "modelfield": {
                //实体对象、基础资料、管报模型 选中
                if (returnData instanceof Map) {
                    Map<String, String> data = ((Map<String, String>) returnData);
                    getModel().setValue(actionKey, data.get("displayname"), (NumberUtil.toInt(getPageCache().get(actionKey + "_ROW_IDX"))));
                    getModel().setValue(DimDerivationRuleHelper.getRealValueKey(actionKey), data.get("fieldid"), (NumberUtil.toInt(getPageCache().get(actionKey + "_ROW_IDX"))));
                }
                break;
            }
            case "emrbizmodelfilter": {
                // 管报模型过滤器选择后
                if (returnData instanceof JSONObject) {
                    DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
                    // Scope rows are turned into RuleScopeDim objects. An empty list returns early
                    // and leaves the previous filter in place. Otherwise the readable text and the
                    // JSON of the scopes are stored.
                    List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
                    if (CollectionUtils.isEmpty(scopes)) {
                        return;
                    }
                    String showName = EmrRuleHelper.convertRuleScopeDimToShowValue(scopes);
                    getModel().setValue(actionKey, showName);
                    getModel().setValue(DimDerivationRuleHelper.getRealValueKey(actionKey), JSONUtils.toString(scopes));
                }
                break;
            }
            case "entityobjectfilter": {
                if (returnData instanceof String) {
                    // The returned string is FilterCondition JSON. The raw JSON goes into the
                    // real-value key, and the parsed condition plus the entity number produce the
                    // readable description.
                    FilterCondition filterCondition = JSONUtils.parse(returnData.toString(), FilterCondition.class);
                    setValue(DimDerivationRuleHelper.getRealValueKey(actionKey), returnData.toString());
                    setValue(actionKey, RuleUtil.getFilterConditionDesc(String.valueOf((Object) getValue(DimDerivationRuleHelper.getDynamicObjectIdKey("entityobject"))), filterCondition));
                }
                break;
            }

        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "refreshConfirm":
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    // The refresh flag is set during the reload so that loading values neither
                    // prompts nor resets the commit status. It is removed once the dirty flag has
                    // been cleared.
                    getPageCache().put("cache_isrefresh", "true");
                    Long ruleId = LongUtil.toLong(getModel().getValue("ruleid"));
                    if (IDUtils.isNotNull(ruleId)) {
                        DimDerivationRuleHelper.initPageData(getView(), getModel(), getPageCache(), ruleId);
                    } else {
                        DimDerivationRuleHelper.initNewPageData(getView(), getModel(), getPageCache());
                    }
                    getModel().setDataChanged(false);
                    getPageCache().remove("cache_isrefresh");
                }
                break;
            case "commitCallBack":
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    IDataModel model = this.getModel();
                    RuleBean ruleBean = DimDerivationRuleHelper.getRule(model, getPageCache());
                    // A confirmed submit persists the rule with true as the last argument and sets
                    // the commit status to "2".
                    DimDerivationRuleHelper.saveEmrRuleEntity(model, ruleBean, true);
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "PcCalcRulePlugin_10", "epm-emr-formplugin"));
                    model.setValue("rulescommitstatus", "2");
                    model.setDataChanged(false);
                }
                break;
            case "closeConfirm":
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    this.getView().close();
                }
                break;
            case "changeDataModel":
                // 确认时清空数据范围、映射关系及其余规则内容，取消时还原数据模型
                getPageCache().put("cache_isclearparams", "true");
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    resetDataScopeAndMappingRelation();
                    resetControlValueExcludeDataScope();
                } else {
                    // Cancel restores the data model from the old id carried as the dialog's
                    // custom value.
                    getModel().setValue("datamodel", LongUtil.toLong(event.getCustomVaule()));
                    getView().updateView("datamodel");
                }
                getPageCache().remove("cache_isclearparams");
                break;
            case "changeSaveSet":
                // 确认时清空条件表达式配置，取消时还原目标维度/字段
                getPageCache().put("cache_isclearparams", "true");
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    // Yes resets the update set to "0", removes every condition row and marks the
                    // rule as changed.
                    getModel().setValue("updateset", "0");
                    getModel().deleteEntryData("logicentry");
                    getModel().setValue("rulescommitstatus", "0");
                } else {
                    // No restores the target's display value and real value from the copies taken
                    // in beforePropertyChanged.
                    getModel().setValue("resultsaveset", D.s(getPageCache().get("cache_resultsaveset")));
                    getModel().setValue(DimDerivationRuleHelper.getRealValueKey("resultsaveset"), D.s(getPageCache().get("cache_resultsaveset_val")));
                    getView().updateView("resultsaveset");
                }
                getPageCache().remove("cache_isclearparams");
                break;
            case "derivationtype":
            case "associatedobject":
                // A confirmed change clears every rule content except the data scope and the
                // mapping relation. The consumer runs while "cache_isrefresh" is set, so writing
                // "associatedobject" here opens no second prompt. Switching to associate defaults
                // the object to EMR biz model and the multi-value option to pick-one; switching
                // away clears both.
                dealConfirmAction(event, callBackId, dataModel -> {
                    // 修改时，清空条件设置、目标维度赋值
                    resetControlValueExcludeDataScope();
                    // 如果是推导方式
                    if ("derivationtype".equals(callBackId)) {
                        if (DerivationTypeEnum.ASSOCIATE.getValue().equals(dataModel.getValue("derivationtype"))) {
                            dataModel.setValue("associatedobject", AssociatedObjectTypeEnum.EMR_BIZMODEL.getValue());
                            dataModel.setValue("associatedmultivalue", AssociatedMultiValueEnum.PICK_ONE.getValue());
                        } else {
                            dataModel.setValue("associatedobject", null);
                            dataModel.setValue("associatedmultivalue", null);
                        }
                    }
                });
                break;
            case "emrbizmodel":
                // Changing the biz model empties both association entries and the biz model
                // filter, because their fields are picked from the biz model being replaced.
                dealConfirmAction(event, callBackId, dataModel -> {
                    dataModel.deleteEntryData("assoconditionentry");
                    dataModel.deleteEntryData("targetdimvalueentry");
                    dataModel.setValue("emrbizmodelfilter", null);
                    dataModel.setValue(DimDerivationRuleHelper.getRealValueKey("emrbizmodelfilter"), null);
                });
                break;
            case "entityobject":
                // Changing the entity object clears the same entries and the entity filter, since
                // its fields and filter are tied to the previous entity.
                dealConfirmAction(event, callBackId, dataModel -> {
                    dataModel.deleteEntryData("assoconditionentry");
                    dataModel.deleteEntryData("targetdimvalueentry");
                    dataModel.setValue("entityobjectfilter", null);
                    dataModel.setValue(DimDerivationRuleHelper.getRealValueKey("entityobjectfilter"), null);
                });
                break;
            default:
                break;

        }
    }

    /**
     * 处理确认事件,并将值放在model中
     *
     * @param event      事件
     * @param controlKey 控件key
     */
    private void dealConfirmAction(MessageBoxClosedEvent event, String controlKey, Consumer<IDataModel> consumer) {
        // On Yes, writes the cached serialized new value and runs the consumer; otherwise writes
        // the cached old value. Both writes happen under the refresh guard, which is removed
        // before the field is redrawn.
        getPageCache().put("cache_isrefresh", "true");
        if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
            getModel().setValue(controlKey, ObjectSerialUtil.deSerializedBytes(getPageCache().get(controlKey + "_cache_new")));
            consumer.accept(getModel());
        } else {
            getModel().setValue(controlKey, ObjectSerialUtil.deSerializedBytes(getPageCache().get(controlKey + "_cache_old")));
        }
        getPageCache().remove("cache_isrefresh");
        getView().updateView(controlKey);
    }

    private void resetControlValueExcludeDataScope() {
        // Clears the update set, all three entries and every key in NULLABLE_FIELDS, and marks the
        // rule as edited and unsaved. The data scope and the mapping relation are kept; only
        // "changeDataModel" also clears them, through resetDataScopeAndMappingRelation.
        getModel().setValue("updateset", DerivationUpdateSetEnum.EMPTY.getCode());

        getModel().setValue("rulescommitstatus", RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue());
        getModel().deleteEntryData("logicentry");
        getModel().deleteEntryData("assoconditionentry");
        getModel().deleteEntryData("targetdimvalueentry");
        for (String nullableField : NULLABLE_FIELDS) {
            getModel().setValue(nullableField, null);
            getPageCache().remove(nullableField+"_cache_old");
            getPageCache().remove(nullableField+"_cache_new");
        }
    }

    private void resetDataScopeAndMappingRelation() {
        // Clears both the data scope display value and its real value, as well as the mapping
        // relation.
        getModel().setValue("datascope", null);
        getModel().setValue(DimDerivationRuleHelper.getRealValueKey("datascope"), null);
        getModel().setValue("mappingrelation", null);
    }

    private Long getDomainId() {
        // The cast expects "domain_id" to hold a Long or null.
        return (Long) getModelValue("domain_id");
    }
}
