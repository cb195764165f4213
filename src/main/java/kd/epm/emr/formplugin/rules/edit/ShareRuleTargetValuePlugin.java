/*
 * Backs a modal dialog that edits one target value of a share rule. For a single target dimension
 * or field, the user picks a source (a fixed target member/value, a dimension/field of the origin
 * model or share factor, or a condition expression) and the data that source needs. The opener
 * passes the models, the factor and the target dimension/field as custom params, plus an optional
 * JSON of an existing value that initData loads. Each input keeps its display text in its own
 * control and its stored form in a sibling control named key plus "_value"; child pickers report
 * back through closedCallBack, which refills both. On OK, exitAndReturn validates per source and
 * returns the value as JSON to the parent.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetCondtionExpressPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * 取值规则：添加、编辑
 */
public class ShareRuleTargetValuePlugin extends AbstractEmrBaseListPlugin {

    /**
     * Origin model field key, also the name of the custom param it is read from; getF7ControlId
     * reads its id through key plus "_id". A missing origin model blocks the origin source and the
     * condition expression.
     */
    private static final String ORIGIN_MODEL = "origin_model";

    /**
     * Target model field key and custom param name; a missing value stops afterCreateNewData
     * before the target dimension/field is filled.
     */
    private static final String TARGET_MODEL = "target_model";

    /**
     * Share factor field key and custom param name; when a factor is set its "bizmodel.id" decides
     * which model the factor import setting is chosen from, otherwise the target model is used.
     */
    private static final String FACTOR_SHAREFACTOR = "factor_sharefactor";

    /**
     * Display name of the target dimension/field.
     */
    private static final String TARGET_DIMFIELD = "target_dimfield";

    /**
     * Id of the target dimension/field inside the target model; it is required, and every picker
     * and the returned value are keyed by it.
     */
    private static final String TARGET_DIMFIELDID = "target_dimfieldid";

    /**
     * Dimension id of the target; when it is null the target is a plain field, so the member/value
     * click opens field selection instead of the member F7.
     */
    private static final String TARGET_DIMENSIONID = "target_dimensionid";

    //目标数据类型，对应BizModelErDataTypeEnum
    private static final String TARGET_DATATYPE = "target_datatype";

    /***
     * 取值类型
     */
    private static final String SOURCE = "source";

    /**
     * 成员/值标识，界面展示内容
     */
    private static final String MEMBERVALUE = "membervalue";

    /**
     * 导入设置：点选显示内容
     */
    private static final String IMPORTSETTING = "importsetting";

    /**
     * 导入设置：点选后选中的Id
     */
    private static final String IMPORTSETTINGID = "importsettingid";

    /**
     * 成员选择回调
     */
    private static final String CALLBACK_MEMBER_SELECT = "callback_member_select";
    /**
     * 字段选择回调
     */
    private static final String CALLBACK_FIELD_SELECT = "callback_field_select";
    /**
     * 导入设置维度/字段选择回调
     */
    private static final String CALLBACK_DIMFIELD_SELECT = "callback_dimfield_select";

    /**
     * 按钮：确定
     */
    private static final String BTN_OK = "btnok";

    /**
     * 显示值 target_condexpress
     */
    private static final String TARGET_CONDEXPRESS = "target_condexpress";
    /**
     * 条件表达式回调
     */
    private static final String CALLBACK_TARGETCOND_SELECT = "callback_targetcond_select";

    /**
     * Only these four controls react to clicks; each key is dispatched in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(MEMBERVALUE, IMPORTSETTING, BTN_OK, TARGET_CONDEXPRESS);
    }

    /**
     * Fills the form from the opener's custom params in a set order: ids first, then the existing
     * value, then visibility and enabling, so showCorrectContent and lockOrUnLockPage see the
     * final source. A missing target model or target dimension/field shows an error and returns,
     * leaving the later fields, visibility and enabling unset.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("modelid");
        this.getModel().setValue("model", modelId);
        //原模型  用于判断是否能来源取值
        Long originBizModelId = LongUtil.toLong(formShowParameter.getCustomParam(ORIGIN_MODEL));
        Long targetModelId = LongUtil.toLong(formShowParameter.getCustomParam(TARGET_MODEL));
        if (IDUtils.isNull(targetModelId)) {
            getView().showErrorNotification(ResManager.loadKDString("目标数据模型不能为空。", "ShareRuleTargetValuePlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }
        Long factorId = LongUtil.toLong(formShowParameter.getCustomParam(FACTOR_SHAREFACTOR));
        //当前分摊因子赋值，默认当前因子
        if (IDUtils.isNotNull(factorId)) {
            this.getModel().setValue(FACTOR_SHAREFACTOR, factorId);
        }
        // Origin model may be null here; only the origin source and condition expressions need it.
        this.getModel().setValue(ORIGIN_MODEL, originBizModelId);
        this.getModel().setValue(TARGET_MODEL, targetModelId);
        Long dimfieldId = LongUtil.toLong(formShowParameter.getCustomParam(TARGET_DIMFIELDID));
        if (IDUtils.isNull(dimfieldId)) {
            getView().showErrorNotification(ResManager.loadKDString("目标维度/字段不能为空。", "ShareRuleTargetValuePlugin_2", "epm-emr-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue(TARGET_DIMFIELDID, dimfieldId);
        // Name, dimension id and data type are taken as passed; in edit mode initData replaces
        // them with values from the model cache.
        this.getModel().setValue(TARGET_DIMFIELD, formShowParameter.getCustomParam(TARGET_DIMFIELD));
        this.getModel().setValue(TARGET_DIMENSIONID, formShowParameter.getCustomParam(TARGET_DIMENSIONID));
        this.getModel().setValue(TARGET_DATATYPE, formShowParameter.getCustomParam(TARGET_DATATYPE));
        //编辑
        String datas = (String) formShowParameter.getCustomParam("datas");
        // Edit mode: datas holds the JSON of an existing ShareRuleTargetValueVo, and initData
        // overwrites the fields above from it. A null parse result leaves the new-data state.
        if (StringUtils.isNotEmpty(datas)) {
            ShareRuleTargetValueVo shareRuleTargetValueVo = JSONUtils.parse(datas, ShareRuleTargetValueVo.class);
            if (shareRuleTargetValueVo != null) {
                initData(shareRuleTargetValueVo);
            }
        }
        // Visibility and enabling follow the source just loaded; for a new value the empty source
        // shows the member/value area.
        showCorrectContent();
        lockOrUnLockPage();

        //未命中模式下限定来源选项
        Boolean isNoHitMode = (Boolean) formShowParameter.getCustomParam("isNoHitMode");
        // In no-hit mode the source combo is replaced by three items (origin, fixed value and
        // condition), so the factor source cannot be chosen. Boolean.TRUE.equals keeps a missing
        // flag from unboxing null.
        if (Boolean.TRUE.equals(isNoHitMode)) {
            ComboEdit sourceCombo = this.getControl(SOURCE);
            if (sourceCombo != null) {
                List<ComboItem> noHitItems = new ArrayList<>(2);
                noHitItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("来源模型的维度/字段", "ShareRuleSourceEnum_2", "epm-emr-business", new Object[0])), ShareRuleSourceEnum.ORIGIN.getCode()));
                noHitItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("固定值", "ShareRuleSourceEnum_1", "epm-emr-business", new Object[0])), ShareRuleSourceEnum.TARGET.getCode()));
                noHitItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("按条件取值", "ShareRuleSourceEnum_4", "epm-emr-business", new Object[0])), ShareRuleSourceEnum.CONDITION.getCode()));
                sourceCombo.setComboItems(noHitItems);
                this.getView().updateView(SOURCE);
            }
        }
    }

    /**
     * Reacts only to source and member/value edits, reading the first entry of the change set; an
     * empty change set is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (!ArrayUtils.isNotEmpty(e.getChangeSet())) {
            return;
        }
        switch (name) {
            //来源
            case SOURCE:
                String oldValue = (String) e.getChangeSet()[0].getOldValue();
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                // Choosing origin needs an origin model; without one a tip is shown, the old
                // source is written back and the clearing below is skipped.
                if (ShareRuleSourceEnum.ORIGIN.getCode().equals(newValue)) {
                    Long originBizModelId = getF7ControlId(ORIGIN_MODEL);
                    if (IDUtils.isNull(originBizModelId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("源数据模型为空，来源不能为源", "ShareRuleTargetValuePlugin_3", "epm-emr-formplugin", new Object[0]));
                        this.getModel().setValue(SOURCE, oldValue);
                        return;
                    }
                }
                //来源变化，清空成员/值和导入设置
                this.getModel().setValue(MEMBERVALUE, null);
                this.getModel().setValue(getHiddenControlKey(MEMBERVALUE), null);
                this.getModel().setValue(IMPORTSETTING, null);
                this.getModel().setValue(getHiddenControlKey(IMPORTSETTING), null);
                // Enabling and the visible area are then recomputed from the new source.
                lockOrUnLockPage();
                showCorrectContent();
                break;
            case MEMBERVALUE:
                // 成员/值，清空Hidden控件
                Object newMemberValue = e.getChangeSet()[0].getNewValue();
                // Clearing the display text to null or an empty string also clears the stored
                // JSON, so the stored value never outlives its display text.
                if ((newMemberValue == null) || (newMemberValue instanceof String && StringUtils.isEmpty((String) newMemberValue))) {
                    this.getModel().setValue(getHiddenControlKey(MEMBERVALUE), null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pickers opened here are modal and get the current model id through the shared
     * FormShowParameter; only the import setting and condition branches show that object, while
     * the member/value branch builds its own forms.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("modelid", getModelId());
        switch (controlKey) {
            // 目标，成员选择
            case MEMBERVALUE:
                Long dimId = LongUtil.toLong(this.getModel().getValue(TARGET_DIMENSIONID));
                Long targetModelId = getF7ControlId(TARGET_MODEL);
                // 没有维度，代表非维度，需要选取字段
                if (IDUtils.isNull(dimId)) {
                    openFieldSelect(targetModelId);
                } else {
                    openF7(targetModelId);
                }
                break;
            // 引用设置字段
            case IMPORTSETTING:
                // The import setting picker lists dimensions/fields of one business model: the
                // origin model for the origin source, otherwise the factor's model or, with no
                // factor, the target model.
                String source = (String) this.getModel().getValue(SOURCE);
                Long bizModelId = 0L;
                if (ShareRuleSourceEnum.ORIGIN.getCode().equals(source)) {
                    bizModelId = getF7ControlId(ORIGIN_MODEL);
                    if (IDUtils.isNull(bizModelId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("源数据模型为空，来源不能为源", "ShareRuleTargetValuePlugin_3", "epm-emr-formplugin", new Object[0]));
                        return;
                    }
                } else {//分摊因子
                    DynamicObject shareFactor = (DynamicObject) this.getModel().getValue(FACTOR_SHAREFACTOR);
                    if (shareFactor != null) {
                        // 因子选中，因子会保存成员，反取数据模型id
                        bizModelId = shareFactor.getLong("bizmodel.id");
                    } else {
                        bizModelId = getF7ControlId(TARGET_MODEL);
                    }
                    // Non-origin sources also pass filterIds from the form param
                    // factor_isgroupdimfieldids; an empty or missing list is replaced by a
                    // one-element list holding 1L, so the picker always gets a non-empty filter.
                    List<Long> factorIsGroupDimFieldIds = JSONUtils.parseArray((String) this.getFormCustomParam("factor_isgroupdimfieldids"), Long.class);
                    if (CollectionUtils.isEmpty(factorIsGroupDimFieldIds)) {
                        factorIsGroupDimFieldIds = new ArrayList<>(1);
                        factorIsGroupDimFieldIds.add(1L);
                    }
                    fsp.setCustomParam("filterIds", factorIsGroupDimFieldIds);
                }
                // The current import setting id is preselected: a null id sends "[]", while id 123
                // sends "[123]".
                Long beanId = LongUtil.toLong(this.getModel().getValue(IMPORTSETTINGID));
                List<Long> selectId = IDUtils.isNull(beanId) ? Collections.emptyList() : Collections.singletonList(beanId);
                fsp.setFormId("emr_sharedimfield_select");
                fsp.setCustomParam("bizmodelid", bizModelId);
                fsp.setCustomParam("dimfield_selectids", JSONUtils.toString(selectId));
                // Single choice only, matching the callback, which reads just the first FieldInfo.
                fsp.setCustomParam("ismul", "false");
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_DIMFIELD_SELECT));
                this.getView().showForm(fsp);
                break;
            // 确定，页面数据整理
            case BTN_OK:
                exitAndReturn();
                break;
            case TARGET_CONDEXPRESS:
                //目标模型
                Long express_targetModelId = getF7ControlId(TARGET_MODEL);
                if (IDUtils.isNull(express_targetModelId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择目标模型。", "ShareRuleTargetValuePlugin_4", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                //源模型
                Long express_originModelId = getF7ControlId(ORIGIN_MODEL);
                if (IDUtils.isNull(express_originModelId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择源模型。", "ShareRuleTargetValuePlugin_5", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                //因子模型
                Long express_factorScopeBizModelId = getFactorScopeBizModelId();
                openTargetCondExpressPage(fsp, express_targetModelId, express_originModelId, express_factorScopeBizModelId);
                break;
            default:
                break;
        }
    }

    /**
     * Routes picker results by action id; a null return changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionKey = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (actionKey) {
            // 取值对应F7的回调
            case CALLBACK_MEMBER_SELECT:
                setMembers(returnData);
                break;
            // 取值对应单选字段的回调
            case CALLBACK_FIELD_SELECT:
                setFields(returnData);
                break;
            case CALLBACK_DIMFIELD_SELECT:
                // Only a List result is handled, and only its first FieldInfo is used because the
                // picker was opened single-choice.
                if (returnData instanceof List) {
                    List<FieldInfo> fieldInfos = (List<FieldInfo>) returnData;
                    //单选
                    FieldInfo fieldInfo = fieldInfos.get(0);
                    // The stored value is "<model or factor number>.<field number>", while the
                    // display is the localized "源.<name>" or "因子.<name>". For example, factor F01
                    // and field ACC give "F01.ACC", and with no factor the share-type name gives
                    // "AVERAGE.ACC".
                    StringBuilder importSettingValue = new StringBuilder();
                    String importSetting = "";
                    String source = (String) this.getModel().getValue(SOURCE);
                    // 来源
                    if (ShareRuleSourceEnum.ORIGIN.getCode().equals(source)) {
                        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(ORIGIN_MODEL);
                        importSetting = ResManager.loadKDString("源.%s", "ShareRuleTargetValuePlugin_6",
                                "epm-emr-formplugin", new Object[]{fieldInfo.getName()});
                        // Uses the origin model's number; click checked that an origin model is
                        // set before opening this picker.
                        importSettingValue.append(bizModel.getString("number"));
                    } else {
                        DynamicObject shareFactor = (DynamicObject) this.getModel().getValue(FACTOR_SHAREFACTOR);
                        if (shareFactor != null) {
                            importSettingValue.append(shareFactor.getString("number"));
                        } else {
                            importSettingValue.append(ShareRuleShareTypeEnum.AVERAGE.name());
                        }
                        importSetting = ResManager.loadKDString("因子.%s", "ShareRuleTargetValuePlugin_7",
                                "epm-emr-formplugin", new Object[]{fieldInfo.getName()});
                    }
                    importSettingValue.append(".").append(fieldInfo.getNumber());
                    // 导入设置显示的文本
                    this.getModel().setValue(IMPORTSETTING, importSetting);
                    // 导入设置选中的ID
                    this.getModel().setValue(IMPORTSETTINGID, fieldInfo.getId());
                    // 导入设置Hidden的值
                    this.getModel().setValue(getHiddenControlKey(IMPORTSETTING), importSettingValue.toString());
                }
                break;
            case CALLBACK_TARGETCOND_SELECT:
                // The condition page returns a JSON array of condition rows. ShareRuleHelper
                // builds the display text, with isDim telling whether the target is a dimension,
                // and the raw JSON goes to the hidden control. An empty array leaves both fields
                // unchanged.
                if (returnData instanceof String) {
                    Long dimId = LongUtil.toLong(this.getModel().getValue(TARGET_DIMENSIONID));
                    Long originBizModelId = getF7ControlId(ORIGIN_MODEL);
                    Long factorScopeBizModelId = getFactorScopeBizModelId();
                    Long targetBizModelId = getF7ControlId(TARGET_MODEL);

                    boolean isDim = IDUtils.isNotNull(dimId);

                    List<ShareRuleTargetCondtionExpressPageVo> pageVoList = JSONUtils.parseArray((String) returnData, ShareRuleTargetCondtionExpressPageVo.class);
                    //展示内容hidden值
                    if (CollectionUtils.isNotEmpty(pageVoList)) {
                        String showValue = ShareRuleHelper.getShareRuleTargetConditionExpressListShowValue(
                                pageVoList
                                , getModelId()
                                , isDim
                                , originBizModelId
                                , factorScopeBizModelId
                                , targetBizModelId);
                        //展示内容
                        this.getModel().setValue(TARGET_CONDEXPRESS, showValue);
                        //数值
                        this.getModel().setValue(getHiddenControlKey(TARGET_CONDEXPRESS), returnData);
                    }
                }
                break;
            // 取值成员值处理
            case MEMBERVALUE:
                // Result of the enum value F7 opened by openFieldSelect, whose callback id is
                // MEMBERVALUE; getFieldPair turns the selected rows into display text (p1) and
                // stored JSON (p2).
                if (returnData instanceof ListSelectedRowCollection) {
                    Long fieldId = LongUtil.toLong(this.getModel().getValue(TARGET_DIMFIELDID));
                    Pair<String, String> memberPair = ShareRuleHelper.getFieldPair(fieldId
                            , (ListSelectedRowCollection) returnData
                    );
                    // 成员/值展示内容
                    this.getModel().setValue(MEMBERVALUE, memberPair.p1);
                    // 成员/值存储内容
                    this.getModel().setValue(getHiddenControlKey(MEMBERVALUE), memberPair.p2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Model that scopes the factor, taken from the factor_model form param rather than from the
     * factor field; used for condition expressions.
     */
    private Long getFactorScopeBizModelId() {
        return LongUtil.toLong(getFormCustomParam("factor_model"));
    }

    /**
     * Rebuilds the form from a saved value, looking up the name, dimension id and data type of the
     * target dimension/field in the EPBS model cache instead of keeping the opener's params. If
     * the field is not found in the target model, those three fields keep what afterCreateNewData
     * set.
     */
    private void initData(ShareRuleTargetValueVo shareRuleTargetValueVo) {
        Long targetBizModelId = LongUtil.toLong(getFormCustomParam(TARGET_MODEL));
        long modelId = getModelId();
        // 目标数据模型Bean
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean targetBizModel = epbsModelCache.getBizModelById(targetBizModelId);
        // 维度或者字段
        Long fieldId = shareRuleTargetValueVo.getTargetDimFieldId();
        IBizModelDim bizModelDim = targetBizModel.getBizModelDim(fieldId);

        // The origin model comes from the form param again, not from the saved value.
        Long originBizModelId = LongUtil.toLong(getFormCustomParam(ORIGIN_MODEL));
        this.getModel().setValue(ORIGIN_MODEL, originBizModelId);
        this.getModel().setValue(TARGET_MODEL, targetBizModelId);
        this.getModel().setValue(TARGET_DIMFIELDID, fieldId);
        if (bizModelDim != null) {
            this.getModel().setValue(TARGET_DIMFIELD, bizModelDim.getNameString());
            this.getModel().setValue(TARGET_DIMENSIONID, bizModelDim.getDimensionId());
            // 多模型且非扩展模型按字符串处理
            if (targetBizModel.isMultiAndNotExtModel()) {
                this.getModel().setValue(TARGET_DATATYPE, BizModelErDataTypeEnum.STRING.getCode());
            } else {
                this.getModel().setValue(TARGET_DATATYPE, bizModelDim.getDataType().getCode());
            }
        }
        // 因子
        this.getModel().setValue(FACTOR_SHAREFACTOR, LongUtil.toLong(getFormCustomParam(FACTOR_SHAREFACTOR)));
        // 来源
        String source = shareRuleTargetValueVo.getSource();
        this.getModel().setValue(SOURCE, source);
        RuleScopeDim memberValueValue = shareRuleTargetValueVo.getMemberValueValue();
        // 成员/值的显示内容
        this.getModel().setValue(MEMBERVALUE, EmrRuleHelper.getScopeDimShowName(modelId,
                targetBizModelId,
                memberValueValue, true));
        this.getModel().setValue(getHiddenControlKey(MEMBERVALUE), JSONUtils.toString(memberValueValue));
        // 导入设置字段
        this.getModel().setValue(IMPORTSETTINGID, shareRuleTargetValueVo.getImportSettingId());
        // 导入设置：来源或因子
        Long importSettingBizModelId = shareRuleTargetValueVo.getImportSettingBizModelId();
        // The import setting display name is restored only for factor or origin sources with a
        // saved model id, and only when both the model and the dimension/field are still found.
        // Otherwise the display stays empty while the id and stored value are still set, and
        // exitAndReturn rejects the form until a setting is picked again.
        if ((ShareRuleSourceEnum.FACTOR.getCode().equals(source) || ShareRuleSourceEnum.ORIGIN.getCode().equals(source))
                && IDUtils.isNotNull(importSettingBizModelId)
        ) {
            BizModelBean settingBizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(importSettingBizModelId);
            if (settingBizModelBean != null) {
                Long importSettingId = shareRuleTargetValueVo.getImportSettingId();
                IBizModelDim settingBozModelDim = settingBizModelBean.getBizModelDim(importSettingId);
                if (settingBozModelDim != null) {
                    this.getModel().setValue(IMPORTSETTING, settingBozModelDim.getNameString());
                }
            }
        }

        // Condition source: display text is rebuilt from the saved list, and the list is
        // re-serialized into the hidden control.
        if (ShareRuleSourceEnum.CONDITION.getCode().equals(source)) {
            List<ShareRuleTargetCondtionExpressPageVo> conditionExpressVoList = shareRuleTargetValueVo.getConditionExpressVoList();
            if (CollectionUtils.isNotEmpty(conditionExpressVoList)) {
                String showValue = ShareRuleHelper.getShareRuleTargetConditionExpressListShowValue(conditionExpressVoList
                        , getModelId()
                        , IDUtils.isNotNull(LongUtil.toLong(this.getModel().getValue(TARGET_DIMENSIONID)))
                        , originBizModelId
                        , getFactorScopeBizModelId()
                        , targetBizModelId);
                //展示内容
                this.getModel().setValue(TARGET_CONDEXPRESS, showValue);
                this.getModel().setValue(getHiddenControlKey(TARGET_CONDEXPRESS), JSONUtils.toString(conditionExpressVoList));
            }
        }

        // The stored import setting value is copied for every source, even when no display name
        // was found.
        this.getModel().setValue(getHiddenControlKey(IMPORTSETTING), shareRuleTargetValueVo.getImportSettingValue());
        // Runs here and again in afterCreateNewData; both calls see the source just set.
        lockOrUnLockPage();
    }

    /**
     * 根据选中的资源显示对应区域，隐藏其他内容
     */
    private void showCorrectContent() {
        // All three areas are hidden first, so that one at most is shown: an empty source counts
        // as the fixed target value, and an unknown code leaves all three hidden.
        getView().setVisible(false, MEMBERVALUE, IMPORTSETTING, TARGET_CONDEXPRESS);
        String source = (String) this.getModel().getValue(SOURCE);
        if (StringUtils.isEmpty(source) || ShareRuleSourceEnum.TARGET.getCode().equals(source)) {
            getView().setVisible(true, MEMBERVALUE);
        } else if (ShareRuleSourceEnum.ORIGIN.getCode().equals(source) || ShareRuleSourceEnum.FACTOR.getCode().equals(source)) {
            getView().setVisible(true, IMPORTSETTING);
            TextEdit textEdit = this.getControl(IMPORTSETTING);
            // The same control serves origin and factor; only its caption changes with the source.
            textEdit.setCaption(new LocaleString(ShareRuleSourceEnum.ORIGIN.getCode().equals(source) ? ResManager.loadKDString("来源模型的维度/字段", "ShareRuleTargetValuePlugin_8", "epm-emr-formplugin", new Object[0]) : ResManager.loadKDString("因子维度/字段", "ShareRuleTargetValuePlugin_9",
                    "epm-emr-formplugin", new Object[0])));
            getView().updateView(IMPORTSETTING);
        } else if (ShareRuleSourceEnum.CONDITION.getCode().equals(source)) {
            getView().setVisible(true, TARGET_CONDEXPRESS);
        }
    }

    /**
     * 来源为目标： 可以编辑选中的内容
     */
    private void lockOrUnLockPage() {
        // The helper decides whether the source is the fixed target value; if so member/value is
        // editable and import setting read-only, otherwise the reverse. The condition area is not
        // touched here.
        Boolean isAllowTarget = ShareRuleHelper.isSourceTarget((String) this.getModel().getValue(SOURCE));
        getView().setEnable(isAllowTarget, MEMBERVALUE);
        getView().updateView(MEMBERVALUE);
        getView().setEnable(!isAllowTarget, IMPORTSETTING);
        getView().updateView(IMPORTSETTING);
    }

    /**
     * Naming rule for the hidden twin that holds the stored form; for example, "membervalue" gives
     * "membervalue_value".
     */
    private static String getHiddenControlKey(String controlKey) {
        return controlKey + "_value";
    }

    /**
     * 打开成员F7
     *
     * @param bizModelId 数据模型
     */
    private void openF7(Long bizModelId) {
        // Previously chosen members are parsed from the hidden JSON and handed to the F7 for
        // preselection; a blank value opens it with nothing selected.
        Long fieldId = LongUtil.toLong(this.getModel().getValue(TARGET_DIMFIELDID));
        String memStr = (String) this.getModel().getValue(getHiddenControlKey(MEMBERVALUE));
        RuleScopeDim scopeDim = null;
        if (StringUtils.isNotBlank(memStr)) {
            scopeDim = JSONUtils.parse(memStr, RuleScopeDim.class);
        }
        CloseCallBack callBack = new CloseCallBack(this, CALLBACK_MEMBER_SELECT);
        ShareRuleHelper.openF7(getView(), getModelId(), bizModelId, fieldId, scopeDim, callBack, true);
    }

    /**
     * 处理F7选中的值
     */
    private void setMembers(Object returnData) {
        // Handles CALLBACK_MEMBER_SELECT and accepts only a MultiF7Result; a null pair from the
        // helper clears both display and stored value.
        Long bizModelId = getF7ControlId(TARGET_MODEL);
        Long fieldId = LongUtil.toLong(this.getModel().getValue(TARGET_DIMFIELDID));
        // 成员/值
        String memberKey = MEMBERVALUE;
        if (returnData == null) {
            return;
        }
        if (returnData instanceof MultiF7Result) {
            Pair<String, String> memberPair = ShareRuleHelper.getMemberPair(getModelId(),
                    bizModelId,
                    fieldId,
                    (MultiF7Result) returnData,
                    true);
            String member = null;
            String memberValue = null;
            if (memberPair != null) {
                member = memberPair.p1;
                memberValue = memberPair.p2;
            }
            this.getModel().setValue(memberKey, member);
            this.getModel().setValue(getHiddenControlKey(memberKey), memberValue);
        }

    }

    /**
     * Handles CALLBACK_FIELD_SELECT from the field picker; the target data type guides how
     * ShareRuleHelper formats the JSONObject into display text and stored string, and a null pair
     * clears both.
     */
    private void setFields(Object returnData) {
        // 成员/值
        String memberKey = MEMBERVALUE;
        if (returnData == null) {
            return;
        }
        if (returnData instanceof JSONObject) {
            String dataType = (String) this.getModel().getValue(TARGET_DATATYPE);
            String showValue = null;
            String dataStr = null;
            Pair<String, String> fieldPair = ShareRuleHelper.getFieldPair((JSONObject) returnData, dataType);
            if (fieldPair != null) {
                showValue = fieldPair.p1;
                dataStr = fieldPair.p2;
            }
            this.getModel().setValue(memberKey, showValue);
            this.getModel().setValue(getHiddenControlKey(memberKey), dataStr);
        }

    }

    /**
     * Reads the id of a base-data field through its "_id" property; for example, "target_model"
     * gives "target_model_id".
     */
    private Long getF7ControlId(String controlKey) {
        return LongUtil.toLong(this.getModel().getValue(controlKey + "_id"));
    }

    /**
     * 没有维度，打开字段选择
     *
     * @param bizModelId 数据模型
     */
    private void openFieldSelect(Long bizModelId) {
        String dimFieldKey = TARGET_DIMFIELD;
        String dataTypeKey = TARGET_DATATYPE;
        String fieldKey = MEMBERVALUE;
        String callBackKey = CALLBACK_FIELD_SELECT;

        // Field and model are looked up in the EPBS model cache to decide which picker to open.
        Long fieldId = LongUtil.toLong(this.getModel().getValue(TARGET_DIMFIELDID));
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
        //如果目标维度为枚举类型,打开枚举值f7
        if (Objects.nonNull(bizModelDim) && bizModelDim.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
            TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(getModelId(), bizModelDim.getEnumId());
            //设置多选
            treeListF7Context.setMultiSelect(true);
            Object value = this.getModel().getValue(getHiddenControlKey(fieldKey));
            if (Objects.nonNull(value) && StringUtils.isNotEmpty(value.toString())) {
                RuleScopeDim ruleScopeDim = JSONUtils.parse(value.toString(), RuleScopeDim.class);
                if (Objects.nonNull(ruleScopeDim)) {
                    List<Object> ruleMemberIds = ruleScopeDim.getMembers().stream().map(ruleMember -> LongUtil.toLong(ruleMember.getId())).collect(Collectors.toList());
                    treeListF7Context.setSelectRecords(ruleMemberIds);
                }
            }
            EnumValueF7Util.openF7(getView(), getModelId(), treeListF7Context, new CloseCallBack(this, fieldKey));
            return;
        }
        // Other fields open a single-choice field form seeded with the stored field string, the
        // dimension/field name and its data type.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("emr_rule_field_select");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 选中的字段值
        param.setCustomParam("fieldstr", this.getModel().getValue(getHiddenControlKey(fieldKey)));
        param.setCustomParam("name", this.getModel().getValue(dimFieldKey));
        param.setCustomParam("datatype", this.getModel().getValue(dataTypeKey));
        param.setCustomParam("isShareConfig", false);
        param.setCustomParam("primaryKey", WebRulePlugin.SCOPEDF7);
        // 取值字段单选
        param.setCustomParam("isSingleSelect", "true");
        param.setCloseCallBack(new CloseCallBack(this, callBackKey));
        // 判断当前选中的字段是否为数值类型
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModel = emrModelCache.getBizModelMap().get(bizModelId);
        if (bizModel != null && bizModel.getBizModelFieldMap() != null && bizModel.getBizModelFieldMap().get(fieldId) != null) {
            BizModelFieldBean bean = bizModel.getBizModelFieldMap().get(fieldId);
            param.setCustomParam("isDigital", bean.isDecimal());
        }
        getView().showForm(param);
    }

    /**
     * 确定退出当前页并返回数据
     */
    private void exitAndReturn() {
        // 来源
        String source = (String) this.getModel().getValue(SOURCE);
        // 成员/值
        String memberValue = (String) this.getModel().getValue(MEMBERVALUE);
        // 引用设置
        String importSetting = (String) this.getModel().getValue(IMPORTSETTING);
        // Validation stops at the first problem with a tip and leaves the dialog open.
        if (StringUtils.isBlank(source)) {
            this.getView().showTipNotification(ResManager.loadKDString("来源不能为空", "ShareRuleTargetValuePlugin_10", "epm-emr-formplugin", new Object[0]));
            return;
        }

        Long importSettingBizModelId = 0L;
        List<ShareRuleTargetCondtionExpressPageVo> conditionExpressVoList = null;
        // The fixed target value needs member/value display text. Origin and factor need import
        // setting text and resolve the model the setting belongs to, by the same rule as the
        // import setting click. Any other source is treated as a condition and parses its stored
        // JSON list, which may be absent.
        if (ShareRuleHelper.isSourceTarget(source)) {
            if (StringUtils.isBlank(memberValue)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前来源为目标，成员/值不能为空。", "ShareRuleTargetValuePlugin_11", "epm-emr-formplugin", new Object[0]));
                return;
            }
        } else if (ShareRuleSourceEnum.FACTOR.getCode().equals(source) || ShareRuleSourceEnum.ORIGIN.getCode().equals(source)) {
            if (StringUtils.isBlank(importSetting)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前来源不是目标，引用设置不能为空。", "ShareRuleTargetValuePlugin_12", "epm-emr-formplugin", new Object[0]));
                return;
            }
            if (ShareRuleSourceEnum.ORIGIN.getCode().equals(source)) {
                importSettingBizModelId = getF7ControlId(ORIGIN_MODEL);
                if (IDUtils.isNull(importSettingBizModelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("源数据模型为空，来源不能为源", "ShareRuleTargetValuePlugin_3", "epm-emr-formplugin", new Object[0]));
                    return;
                }
            } else {
                DynamicObject shareFactor = (DynamicObject) this.getModel().getValue(FACTOR_SHAREFACTOR);
                if (shareFactor != null) {
                    // 因子选中，因子会保存成员，反取数据模型id
                    importSettingBizModelId = shareFactor.getLong("bizmodel.id");
                } else {
                    importSettingBizModelId = getF7ControlId(TARGET_MODEL);
                }
            }
        } else {
            String condExpress = (String) this.getModel().getValue(getHiddenControlKey(TARGET_CONDEXPRESS));
            if (StringUtils.isNotEmpty(condExpress)) {
                conditionExpressVoList = JSONUtils.parseArray(condExpress, ShareRuleTargetCondtionExpressPageVo.class);
            }
        }
        // Member/value is taken from its hidden JSON for every source, not only for the fixed
        // target value.
        ShareRuleTargetValueVo shareRuleTargetValueVo = new ShareRuleTargetValueVo();
        //维度或字段
        shareRuleTargetValueVo.setTargetDimFieldId(LongUtil.toLong(this.getModel().getValue(TARGET_DIMFIELDID)));
        //来源
        shareRuleTargetValueVo.setSource(source);
        //成员/值
        shareRuleTargetValueVo.setMemberValueValue(JSONUtils.parse((String) this.getModel().getValue(getHiddenControlKey(MEMBERVALUE)), RuleScopeDim.class));
        //设置信息
        if (ShareRuleSourceEnum.FACTOR.getCode().equals(source) || ShareRuleSourceEnum.ORIGIN.getCode().equals(source)) {
            // Import setting model, stored value and id are written only for origin and factor
            // sources.
            shareRuleTargetValueVo.setImportSettingBizModelId(importSettingBizModelId);
            shareRuleTargetValueVo.setImportSettingValue((String) this.getModel().getValue(getHiddenControlKey(IMPORTSETTING)));
            shareRuleTargetValueVo.setImportSettingId(LongUtil.toLong(this.getModel().getValue(IMPORTSETTINGID)));
        }
        // A missing condition list becomes an empty list, so the returned JSON always carries a
        // list.
        shareRuleTargetValueVo.setConditionExpressVoList(conditionExpressVoList == null ? new ArrayList<>(4) : conditionExpressVoList);

        // The JSON is both set as return data and pushed to the parent before the dialog closes.
        String voJson = JSONUtils.toString(shareRuleTargetValueVo);
        this.getView().setReturnData(voJson);
        this.getView().returnDataToParent(voJson);
        this.getView().close();
    }

    /**
     * Reuses the click's modal FormShowParameter, which already carries modelid, and passes the
     * models, the target dimension/field and the current stored conditions as datas. factorId
     * comes from the opener's params, not from the factor field on this form.
     */
    private void openTargetCondExpressPage(FormShowParameter fsp, Long targetModelId, Long originModelId, Long factorScopeBizModelId) {
        fsp.setFormId("emr_sharecondexpress");
        fsp.setCustomParam(TARGET_MODEL, targetModelId);
        fsp.setCustomParam(ORIGIN_MODEL, originModelId);
        fsp.setCustomParam("factor_model", factorScopeBizModelId);
        fsp.setCustomParam(TARGET_DIMFIELDID, LongUtil.toLong(this.getModel().getValue(TARGET_DIMFIELDID)));
        fsp.setCustomParam("datas", this.getModel().getValue(getHiddenControlKey(TARGET_CONDEXPRESS)));
        // 分摊因子
        fsp.setCustomParam("factorId", this.getView().getFormShowParameter().getCustomParam(FACTOR_SHAREFACTOR));
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_TARGETCOND_SELECT));
        fsp.setCaption(ResManager.loadKDString("目标条件表达式", "ShareRuleTargetValuePlugin_13", "epm-emr-formplugin", new Object[0]));
        this.getView().showForm(fsp);

    }
}
