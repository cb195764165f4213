/*
 * Drives the share-factor edit form. On creation it reads the model, domain and factor id from the
 * form's custom parameters, hands setup of an existing factor to ShareFactorEditPluginManager, and
 * shows fields by factor type (static, dynamic or amortize). Field edits in propertyChanged block
 * type changes while rules reference the factor, ask before clearing data, and reopen the embedded
 * child pages. State shared across events lives in the page cache: flags such as
 * is_editpage_modify, cache_isignore_typechange and cache_ischangetype, plus datarange JSON,
 * dimfield_selectids, dataenrey_json and factor_id. Popup results come back through closedCallBack
 * and confirmation answers through confirmCallBack; saving writes dynamic and amortize factors
 * through ShareFactorHelper and passes static ones to the "emr_sharefactor_show" child page.
 */
package kd.epm.emr.formplugin.sharefactor;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorAmortizeMethodEnum;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.rules.sharerule.enums.ShareFactorAmortizeInputTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * 分摊因子编辑界面
 */
public class ShareFactorEditPlugin extends AbstractEmrBaseListPlugin implements DynamicPage, IPluginProviderService {

    /**
     * Lazily created helper that holds this form's view, model and page cache; most UI work is
     * delegated to it.
     */
    private ShareFactorEditPluginManager manager;

    /**
     * Builds the manager on the first call and returns that same instance on later calls from this
     * plugin instance.
     */
    public ShareFactorEditPluginManager getManager() {
        if (manager == null) {
            manager = new ShareFactorEditPluginManager(this.getView(), this.getModel(), this.getPageCache());
        }
        return manager;
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Custom parameters passed by the opening page; the factor id check below treats 0 as "no
        // existing factor".
        Long modelId = LongUtil.toLong(getFormCustomParam("model"));
        Long domainId = LongUtil.toLong(getFormCustomParam("domain"));
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("domain", domainId);

        OperationStatus status = getView().getFormShowParameter().getStatus();
        // The number field can be edited in every status except EDIT, so an existing factor keeps
        // its number once opened for editing.
        getView().setEnable(status != OperationStatus.EDIT, "number");

        // Both start-period fields start hidden on every new form, before the manager setup below
        // runs.
        getView().setVisible(false, "startperiod", "specmethod");

        Long factorId = LongUtil.toLong(getFormCustomParam("factor_id"));
        // A non-zero id means an existing factor is being edited or copied; Boolean.parseBoolean
        // gives false for a missing copy_flag or any text other than "true".
        if (factorId != 0) {
            boolean isCopy = Boolean.parseBoolean((String) getFormCustomParam("copy_flag"));
            getManager().dealInit(this, factorId, isCopy);
        } else {
            getManager().showCorrectContent();
        }

        // maxcount shows only for static factors and datarange only for dynamic ones, so an
        // amortize factor hides both.
        getView().setVisible(ShareFactorTypeEnum.STATIC.getCode().equals(getModel().getValue("type")), "maxcount");
        getView().setVisible(ShareFactorTypeEnum.DYNAMIC.getCode().equals(getModel().getValue("type")), "datarange");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any change marks the page as modified; btn_close asks before leaving while this flag is
        // set, and doActionSave clears it after a successful save.
        super.propertyChanged(e);
        //代表修改了编辑页的任何内容
        this.getPageCache().put("is_editpage_modify", "true");

        String itemKey = e.getProperty().getName();

        // Reads the id from the page cache rather than the form parameter, so it becomes non-zero
        // after a first save or after the child page reports back through callback_dimfield_edit.
        Long factorId = LongUtil.toLong(getPageCache().get("factor_id"));

        ChangeData[] changeSet = e.getChangeSet();
        switch (itemKey) {

            // No break here: after the type branch updates field visibility, it falls through into
            // the valuetype branch so that both edits share the reference check and clean-up.
            case "type":
                //界面隐藏逻辑
                getView().setVisible(ShareFactorTypeEnum.STATIC.getCode().equals(getModel().getValue("type")), "maxcount");
                getView().setVisible(ShareFactorTypeEnum.DYNAMIC.getCode().equals(getModel().getValue("type")), "datarange");
            case "valuetype": {//变动值类型和分摊因子类型均走这里
                // When the ignore flag is set, one change event is skipped and the flag is
                // cleared, so the next real edit is checked again.
                if (Boolean.parseBoolean(getPageCache().get("cache_isignore_typechange"))) {
                    this.getPageCache().remove("cache_isignore_typechange");
                    return;
                }

                // Picks which field to restore if the change is refused, and which clean-up path
                // runs below.
                boolean isChangeValueType = "valuetype".equals(itemKey);

                //已经存在的分摊因子，判断引用数据
                if (IDUtils.isNotNull(factorId)) {
                    // ShareFactorHelper takes a list of ids, so the single id is wrapped in a
                    // one-element list.
                    List<Long> factorIds = new ArrayList<>(1);
                    factorIds.add(factorId);

                    //1. 数据校验，数据校验不通过则不让修改并提示用户
                    List<DynamicObject> referencedRules = ShareFactorHelper.getReferencedRules(factorIds);
                    // If any rule references the factor, the edit is refused: an error naming the
                    // rules is shown and the old value is put back.
                    if (CollectionUtils.isNotEmpty(referencedRules)) {
                        this.getPageCache().put("cache_isignore_typechange", "true");

                        String referenceRulesName = ShareFactorHelper.getReferenceRulesName(referencedRules);

                        getView().showErrorNotification(ResManager.loadKDString("当前分摊因子被分摊规则【%s】引用，不可以修改类型。",
                                "ShareFactorEditPlugin_17", "epm-emr-formplugin", referenceRulesName));

                        if (ArrayUtils.isNotEmpty(changeSet)) {
                            //取消本次修改
                            this.getModel().beginInit();
                            this.getModel().setValue(isChangeValueType ? "valuetype" : "type", e.getChangeSet()[0].getOldValue());
                            this.getModel().endInit();
                            getView().updateView(isChangeValueType ? "valuetype" : "type");
                            getView().setVisible(ShareFactorTypeEnum.STATIC.getCode().equals(getModel().getValue("type")), "maxcount");
                            getView().setVisible(ShareFactorTypeEnum.DYNAMIC.getCode().equals(getModel().getValue("type")), "datarange");
                        }
                        // The flag is removed once the restore is done, so the guard covers only
                        // this revert.
                        this.getPageCache().remove("cache_isignore_typechange");
                        return;
                    }
                }

                //2. 数据肯定清空
                if (isChangeValueType) {
                    // A value-type change drops the current child page and opens a new editor for
                    // the new value type.
                    InteractivePageUtil.closePage(getView(), "emr_sharefactor_show");
                    getManager().actionShowEditPage(this);
                } else {

                    // Marks a type switch as in progress; while it is set, the factorfield handler
                    // does not reopen the report page. It is cleared after the switch is handled
                    // here or in the chang_factor_type confirmation.
                    this.getPageCache().put("cache_ischangetype", "true");
                    //清空范围
                    if (!ShareFactorTypeEnum.DYNAMIC.getCode().equals(getModel().getValue("type"))) {
                        this.getPageCache().remove("datarange");
                    }
                    //直接关闭之前打开的页面
                    InteractivePageUtil.closePage(getView(), "emr_sharefactor_show");

                    if (ArrayUtils.isNotEmpty(e.getChangeSet())) {
                        // The old type code is kept so it can go to the confirmation dialog as its
                        // custom value; on cancel, confirmCallBack writes it back.
                        String oldValue = (String) e.getChangeSet()[0].getOldValue();

                        String dataEntryJson = getPageCache().get("dataenrey_json");
                        boolean containValue = false;
                        // Confirmation is asked only when leaving STATIC while the cached entry
                        // JSON parses to at least one row. For example, static with entries to
                        // dynamic asks first, while dynamic to static calls
                        // dealFactorTypeChange(true) at once.
                        if (ShareFactorTypeEnum.STATIC.getCode().equals(oldValue)) {
                            List<Object> dataVOList = JSONUtils.parseArray(dataEntryJson, ShareFactorStaticEntryDataVO.class);
                            if (CollectionUtils.isNotEmpty(dataVOList)) {
                                containValue = true;
                            }
                        }
                        if (containValue) {
                            //提示框
                            this.getView().showConfirm("",
                                    ResManager.loadKDString("切换分摊因子类型会清空已有的因子定义，是否确认修改？",
                                            "ShareFactorEditPlugin_1", "epm-emr-formplugin"),
                                    null,
                                    MessageBoxOptions.OKCancel,
                                    null,
                                    new ConfirmCallBackListener("chang_factor_type", this),
                                    null, oldValue);
                        } else {
                            // Nothing to lose, so the type switch is applied right away and the
                            // in-progress flag is cleared.
                            getManager().dealFactorTypeChange(this, true);
                            //删除缓存
                            this.getPageCache().remove("cache_ischangetype");
                        }
                    } else {
                        //删除缓存
                        this.getPageCache().remove("cache_ischangetype");
                    }
                }
                break;
            }
            // Changing the data model asks for confirmation only when a model was already chosen,
            // passing the old id so a cancel can restore it. A first pick (old value null)
            // directly loads the factor field for dynamic factors or the metric field for amortize
            // factors.
            case "bizmodel": //数据模型
                changeSet = e.getChangeSet();
                if (ArrayUtils.isNotEmpty(changeSet)) {
                    DynamicObject oldValue = (DynamicObject) (changeSet[0].getOldValue());
                    if (oldValue != null) {
                        String oldBizId = oldValue.getString("id");
                        //提示框
                        this.getView().showConfirm("",
                                ResManager.loadKDString("切换数据模型会清空已有的维度、字段、数据范围和因子定义，是否确认修改？",
                                        "ShareFactorEditPlugin_2", "epm-emr-formplugin"),
                                null,
                                MessageBoxOptions.OKCancel,
                                null,
                                new ConfirmCallBackListener("chang_biz_model", this),
                                null, oldBizId);
                    } else {
                        if (getManager().isDyn()) {
                            // The bizmodel_id value is the id behind the bizmodel F7 and is used
                            // to reload the field choices of the new model.
                            getManager().setModelField(LongUtil.toLong(this.getModel().getValue("bizmodel_id")), "factorfield", null);
                        } else if (getManager().isAmortize()) {
                            getManager().setAmortizeMetricField(LongUtil.toLong(this.getModel().getValue("bizmodel_id")));
                        }
                    }
                }
                break;
            // The field name shows in the visible control, and its id is kept in a hidden control
            // from getHiddenControlKey.
            case "factorfield"://因子来源字段
                changeSet = e.getChangeSet();
                if (ArrayUtils.isNotEmpty(changeSet)) {
                    String newValue = (String) changeSet[0].getNewValue();
                    // Clearing the visible name also clears the hidden id, so a blank field never
                    // saves a stale id.
                    if (StringUtils.isBlank(newValue)) {
                        // 如果字段为空，需要清空label
                        this.getModel().setValue(ShareFactorEditPluginManager.getHiddenControlKey("factorfield"), null);
                    } else {
                        //如果之前选了维度的指标，那么需要重置维度选择逻辑
                        getManager().removeDimFieldInMetric();

                        //选择字段完成要关闭动态对账报表页面
                        if (!Boolean.parseBoolean(getPageCache().get("cache_ischangetype"))) {
                            InteractivePageUtil.closePage(getView(), "emr_sharefactor_dynreport");
                            getManager().actionShowEditPage(this);
                        }
                    }
                }
                break;

            // Only a cleared range is handled here; a non-blank value is written by the datarange
            // popup callback, which also updates the cache.
            case "datarange": //因子取值范围
                changeSet = e.getChangeSet();
                if (ArrayUtils.isNotEmpty(changeSet)) {
                    String newValue = (String) changeSet[0].getNewValue();
                    if (StringUtils.isBlank(newValue)) {
                        this.getPageCache().remove("datarange");
                        if (getManager().isDyn()) {
                            InteractivePageUtil.closePage(getView(), "emr_sharefactor_dynreport");
                            getManager().actionShowEditPage(this);
                        }
                    }
                }
                break;

            //从指定时间开始分摊
            case "isspecstart":
            // Both the start-from-period switch and its method only change which fields are shown.
            case "specmethod":
                //重置界面逻辑
                getManager().showCorrectContent();
                break;

            // Only the ASSOCIATE_METRIC input type needs the metric field loaded from the current
            // data model; other input types do nothing here.
            case "amortizeinputtype":
                if (ArrayUtils.isNotEmpty(e.getChangeSet())) {
                    String newInputType = (String) e.getChangeSet()[0].getNewValue();
                    if (ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(newInputType)) {
                        Long bizModelId = LongUtil.toLong(this.getModel().getValue("bizmodel_id"));
                        getManager().setAmortizeMetricField(bizModelId);
                    }
                }
                break;
            case "amortizemethod":
                // The layout is refreshed before the empty change-set check, so it updates even
                // when no old/new pair is given.
                getManager().showCorrectContent();
                if (ArrayUtils.isEmpty(e.getChangeSet())) {
                    break;
                }
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                String oldValue = (String) e.getChangeSet()[0].getOldValue();
                // The ratio rows are used by two checks. Switching to CUSTOM with no rows fills in
                // periods and ratios through dealAmortizeNumChange. Leaving CUSTOM while any ratio
                // is non-zero asks for confirmation, passing the old method. The
                // CACHE_ISIGNORE_AMORTIZEMETHOD_CHANGE flag, set by the cancel path in
                // confirmCallBack, keeps the restore of the old method from prompting again.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("amortizeratioentity");
                //当选择自定义，且摊销数据为空，则自动填充摊销期数及摊销比例
                if (ShareFactorAmortizeMethodEnum.CUSTOM.getCode().equals(newValue)
                        && CollectionUtils.isEmpty(entryEntity)) {
                    getManager().dealAmortizeNumChange();
                    break;
                }
                //从自定义切换至其他方式，检查摊销比例分录是否为空，不为空，则需要确认
                if (!Boolean.parseBoolean(getPageCache().get("CACHE_ISIGNORE_AMORTIZEMETHOD_CHANGE"))
                        && ShareFactorAmortizeMethodEnum.CUSTOM.getCode().equals(oldValue)
                        && !isAmortizeEntityEmpty(entryEntity)
                ) {
                    //提示框
                    this.getView().showConfirm("",
                            ResManager.loadKDString("切换摊销方式会清空摊销比例分录，是否确认修改？",
                                    "ShareFactorEditPlugin_23", "epm-emr-formplugin"),
                            null,
                            MessageBoxOptions.OKCancel,
                            null,
                            new ConfirmCallBackListener("chang_amortizemethod", this),
                            null, oldValue);
                }
                break;
            case "amortizenum":
                // A new period count goes to the manager, which uses it when working on the ratio
                // entries.
                getManager().dealAmortizeNumChange();
                break;
        }
    }

    /**
     * 判断分录值是否为空（考虑了分录存在项，但比例值全为0的情况）
     *
     * @param entryEntity 分录
     * @return 值是否为空或是全为0
     */
    private static boolean isAmortizeEntityEmpty(DynamicObjectCollection entryEntity) {
        // Null and empty collections count as empty.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return true;
        }
        // Returns false at the first non-zero ratio; rows with a null or zero ratio are skipped.
        // For example, ratios [0, null, 0.00] give true, and [0, 0.5] give false.
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal ratio = dynamicObject.getBigDecimal("amortizeratio");

            // compareTo is used because BigDecimal.equals also compares scale, so 0.00 would not
            // equal ZERO with equals.
            if (ratio == null || BigDecimal.ZERO.compareTo(ratio) == 0) {
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The key of the control that was clicked; only the dimfield, factorfield and datarange
        // keys are handled below.
        String contorlKey = ((Control) evt.getSource()).getKey();

        // All three pickers depend on the chosen data model; IDUtils.isNull decides whether one is
        // set.
        Long bizModelId = LongUtil.toLong(this.getModel().getValue("bizmodel_id"));

        long modelId = this.getModelId();

        switch (contorlKey) {
            case "dimfield":
            case "factorfield": //因子来源字段
                if (IDUtils.isNull(bizModelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“数据模型”。",
                            "ShareFactorEditPlugin_3", "epm-emr-formplugin"));
                    return;
                }
                if (contorlKey.equals("dimfield")) {
                    // The dimension field picker is opened by the manager, whose callback comes
                    // back as callback_dimfield_select.
                    getManager().showDimFields(this, modelId, bizModelId);
                } else {
                    // The current hidden field id is passed so the picker can preselect the field
                    // already chosen.
                    showFormSelectFields(modelId, bizModelId,
                            (String) getModelValue(ShareFactorEditPluginManager.getHiddenControlKey("factorfield")),
                            ResManager.loadKDString("因子来源字段", "ShareFactorEditPlugin_5", "epm-emr-formplugin", new Object[0]),
                            new CloseCallBack(this, "source_factor_field_select"));
                }
                break;
            case "datarange": //因子取值范围
                //选择数据范围之前，需要选择数据模型
                if (IDUtils.isNull(bizModelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据模型。",
                            "ShareFactorEditPlugin_29", "epm-emr-formplugin"));
                    return;
                }
                // The popup's result comes back through closedCallBack as
                // callback_datarange_select.
                openDataRangePopup(modelId, bizModelId);
                break;
        }
    }

    /**
     * 拉起数据范围选择弹框
     */
    private void openDataRangePopup(long modelId, Long bizModelId) {
        // Opens the shared scope-selection form as a modal dialog for the current model and data
        // model.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("emr_rule_factors_select");//单据取数范围和值规则弹窗
        fsp.setCustomParam("modelid", modelId);
        fsp.setCustomParam("bizmodelid", bizModelId);

        // Fixed flags for the selection form; the range is not locked and may be left empty
        // ("nullable"), which the callback handles by clearing the range.
        fsp.setCustomParam("primaryKey", "ScopedF7");
        // The cached range is JSON of RuleScopeDim items, written by the datarange callback.
        String existDataRangeJson = getPageCache().get("datarange");

        //已有数据范围的需要该框后能显示
        if (StringUtils.isNotBlank(existDataRangeJson)) {
            // Existing scopes are sent back only when the JSON parses to at least one item, so the
            // dialog can show the current range.
            List<RuleScopeDim> existingScopes = JSONUtils.parseArray(existDataRangeJson, RuleScopeDim.class);
            if (CollectionUtils.isNotEmpty(existingScopes)) { //存在数据才传
                fsp.setCustomParam("scopes", JSONUtils.toString(existingScopes));
            }
        }

        fsp.setCustomParam("isFieldFillIn", false);

        //锁定数据范围后，维度选择框无法编辑
        fsp.setCustomParam("isLockRange", "false");

        fsp.setCustomParam("nullable", "true");

        // The close callback id ties the dialog's result to the callback_datarange_select branch.
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_datarange_select"));
        fsp.setCaption(ResManager.loadKDString("数据范围", "ShareFactorEditPlugin_28", "epm-emr-formplugin", new Object[0]));
        getView().showForm(fsp);
    }


    private void showFormSelectFields(Long modelId, Long bizModelId, String fieldId, String title, CloseCallBack closeCallBack) {

        // Builds a list F7 on the relation-model field entity whose result goes to the given
        // callback.
        ListShowParameter param =
                BosListF7Utils.createListShowParameter("emr_relationmodelentity", closeCallBack);
        param.setShowTitle(false);
        ListFilterParameter listFilter = new ListFilterParameter();

        // The data model's fields come from the model cache rather than a database query.
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        Collection<BizModelFieldBean> fields = bizModel.getBizModelFieldMap().values();
        // Only decimal metric fields can be factor sources; if none match, the id filter gets an
        // empty set.
        Set<Long> fieldIds = fields.stream()
                .filter(f -> f.isDecimal() && f.isMetric())
                .map(BaseBean::getId)
                .collect(Collectors.toSet());

        listFilter.setQFilters(Lists.newArrayList(new QFilter("id", "in", fieldIds)));
        // Rows are listed in the dseq order of the fields.
        listFilter.setOrderBy("dseq");

        param.setListFilterParameter(listFilter);

        // Preselects the current field by comparing ids as strings; for example, fieldId "123"
        // matches a field whose id is 123L.
        if (StringUtils.isNotBlank(fieldId)) {
            fields
                    .stream()
                    .filter(e -> fieldId.equals(e.getId() + ""))
                    .findFirst()
                    .ifPresent(e -> {
                        param.setSelectedRows(new Object[]{e.getId()});
                    });
        }

        param.setCaption(title);
        getView().showForm(param);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);

        String name = evt.getProperty().getName();

        long modelId = this.getModelId();
        // The data-model F7 lists only models of this model id that are enabled and belong to the
        // manager's business domain.
        if ("bizmodel".equals(name)) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.getListFilterParameter().setFilter(new QFilter("model", "=", modelId)
                    .and(new QFilter("enable", "=", "1"))
                    .and(new QFilter("businessdomainid", "=", getManager().getDomainId())));
        } else if ("startperiod".equals(name)) {
            // Opening the period F7 is handed to the manager; its result comes back as
            // callback_period_select.
            getManager().openPeriodF7(this, evt);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Sets up the toolbar buttons, the clickable fields and the two F7 fields that this
        // plugin's handlers respond to.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("dimfield", "factorfield", "member", "datarange");
        this.addF7SelectListener(this, "bizmodel", "startperiod");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save"://执行保存逻辑
                actionSave();
                break;
            case "btn_close":
                // Unsaved edits lead to a confirmation whose Yes closes the form.
                if (Boolean.parseBoolean(getPageCache().get("is_editpage_modify"))) {
                    this.getView().showConfirm(ResManager.loadKDString("检测到有内容变更但未保存，是否确定退出？", "ShareFactorEditPlugin_6",
                            "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_close"));
                } else {
                    // Without edits, a dynamic factor, or a non-dynamic one with no dimension
                    // field, closes at once; otherwise the child page gets a btn_close message and
                    // handles the close.
                    if (getManager().isDyn()) {
                        this.getView().close();
                    } else {
                        String dimfield = (String) this.getModel().getValue("dimfield");
                        //未更改过，那就不保存了
                        if (StringUtils.isBlank(dimfield)) {
                            this.getView().close();
                        } else {
                            //需要关闭子页面并保存
                            this.sendMessage("emr_sharefactor_show", new EpbsContext("btn_close", null));
                        }
                    }
                }
                break;
        }
    }

    private void actionSave() {
        IDataModel dataModel = getModel();
        //1. 数据校验
        if (!getManager().checkBeforeSave()) {
            return;
        }

        String number = (String) dataModel.getValue("number");
        Object name = dataModel.getValue("name");
        String type = (String) dataModel.getValue("type");
        Long modelId = this.getModelId();
        Long bizModelId = LongUtil.toLong(dataModel.getValue("bizmodel_id"));
        Long domainId = getManager().getDomainId();
        String valueType = (String) dataModel.getValue("valuetype");

        // Comma-joined ids of the chosen dimension fields, sent to the save as beanIdStr and
        // compared with the original ids after saving.
        String selectIdStr = this.getPageCache().get("dimfield_selectids");

        Map<String, Object> contextData = new HashMap<>(7);
        contextData.put("number", number);
        contextData.put("name", name);
        contextData.put("bizmodel", bizModelId);
        contextData.put("type", type);
        contextData.put("model", modelId);
        contextData.put("domain", domainId);
        contextData.put("maxcount", dataModel.getValue("maxcount"));
        contextData.put("beanIdStr", selectIdStr);

        // The type decides how the field marker is filled and where the save happens. A type code
        // matching none of these branches saves nothing.
        if (ShareFactorTypeEnum.DYNAMIC.getCode().equals(type)) {
            // Dynamic factors store the hidden source-field id and the cached data-range JSON.
            contextData.put("field", this.getModel().getValue(ShareFactorEditPluginManager.getHiddenControlKey("factorfield")));
            contextData.put("datarange", this.getPageCache().get("datarange"));
            //动态分摊
            doActionSave(contextData);
        } else if (ShareFactorTypeEnum.STATIC.getCode().equals(type)) {
            // Static factors store "0" as the field and have their entries saved by the child
            // page, which gets the collected values in a btn_save message.
            contextData.put("field", "0");
            contextData.put("valuetype", valueType);
            //静态分摊
            this.sendMessage("emr_sharefactor_show", new EpbsContext("btn_save", contextData));
        } else if (ShareFactorTypeEnum.AMORTIZE.getCode().equals(type)) {
            //摊销分摊
            contextData.put("field", "-1");
            // Amortize factors store "-1" as the field plus their method, start, period count and
            // input settings; the period dimension id comes from the page cache.
            contextData.put("amortizemethod", this.getModel().getValue("amortizemethod"));
            contextData.put("isspecstart", this.getModel().getValue("isspecstart"));
            contextData.put("perioddimid", getPageCache().get("cache_period_dimension"));
            contextData.put("startperiod", this.getModel().getValue("startperiod_id"));
            contextData.put("amortizenum", this.getModel().getValue("amortizenum"));
            contextData.put("specmethod", this.getModel().getValue("specmethod"));
            contextData.put("amortizeinputtype", this.getModel().getValue("amortizeinputtype"));
            contextData.put("amortizemetricnumber", this.getModel().getValue("amortizemetricnumber"));

            doActionSave(contextData);
        }
    }

    private void doActionSave(Map<String, Object> contextData) {
        // A factor id of 0 means the factor has not been saved yet.
        Long factorId = LongUtil.toLong(getPageCache().get("factor_id"));
        DynamicObjectCollection entryEntity;
        // Dynamic factors save an empty entry collection; the other types saved here pass the
        // amortize ratio rows.
        if (ShareFactorTypeEnum.DYNAMIC.getCode().equals(contextData.get("type"))) {  //动态分摊没有分录
            entryEntity = new DynamicObjectCollection();
        } else {
            entryEntity = this.getModel().getEntryEntity("amortizeratioentity");
        }
        // A first save inserts the factor and stores the new id in this page's cache and the
        // parent's, so later saves update that factor.
        if (factorId == 0) {
            factorId = ShareFactorHelper.doSave(entryEntity, contextData);
            this.getPageCache().put("factor_id", "" + factorId);
            this.getView().getParentView().getPageCache().put("factor_id", "" + factorId);
        } else {
            ShareFactorHelper.doUpdate(factorId, entryEntity, contextData);
        }
        // Clearing the modified flag lets btn_close close without asking.
        this.getView().getPageCache().remove("is_editpage_modify");

        // 检查维度字段是否发生变化，如果有变化则提示引用规则需要同步更新
        boolean isDimFieldChanged = isDimFieldChanged();
        
        // After saving, if the dimension fields changed and rules reference the factor, a
        // confirmation listing each rule and logic name replaces the plain success notice.
        if (isDimFieldChanged) {
            // 获取带逻辑名称的引用规则信息
            List<ShareFactorHelper.ReferencedRuleInfo> refInfos = 
                ShareFactorHelper.getReferencedRulesWithLogic(LongUtil.toLong(getPageCache().get("factor_id")));
            if (CollectionUtils.isNotEmpty(refInfos)) {
                // 提取规则ID（用于跳转）
                List<Long> freshRuleIds = refInfos.stream()
                        .map(ShareFactorHelper.ReferencedRuleInfo::getRuleId)
                        .distinct()
                        .collect(Collectors.toList());
                
                // 构建显示文本（包含规则编码和逻辑名称）
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("被引用的分摊规则及逻辑：", "ShareFactorEditPlugin_25", "epm-emr-formplugin", new Object[0]));
                sb.append("\n");
                for (ShareFactorHelper.ReferencedRuleInfo info : refInfos) {
                    sb.append(ResManager.loadKDString("规则：%1$s，逻辑：%2$s",
                            "ShareFactorEditPlugin_26", "epm-emr-formplugin",
                            new Object[]{info.getRuleNumber(), info.getLogicName()}));
                    sb.append("\n");
                }
                
                String msg = ResManager.loadKDString("保存成功，请同步更新被引用的分摊规则。", "ShareFactorEditPlugin_24",
                        "epm-emr-formplugin", new Object[0]);

                // Key 6 relabels the confirm button (see the comment below) as the button that
                // opens the rule details.
                Map<Integer, String> btnMap = new HashMap<>();
                // 6：确认按钮
                btnMap.put(6, ResManager.loadKDString("打开规则详情", "ShareFactorEditPlugin_27", "epm-emr-formplugin", new Object[0]));
                // The substring drops the final newline; the rule ids are joined with commas as
                // the custom value and split again in callback_open_rule_detail.
                getView().showConfirm(msg, sb.substring(0, sb.length() - 1), MessageBoxOptions.OKCancel, ConfirmTypes.Default
                        , new ConfirmCallBackListener("callback_open_rule_detail", this), btnMap, Joiner.on(",").join(freshRuleIds));
                // Returning here skips the plain success notice, since the confirmation already
                // reports the save.
                return;
            }
        }
        
        // Shown when the dimension fields did not change or no rule references the factor.
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ShareFactorEditPlugin_15", "epm-emr-formplugin", new Object[0]));
    }

    /**
     * 检查维度字段是否发生变化
     * @return true-有变化，false-无变化
     */
    private boolean isDimFieldChanged() {
        // The original ids are cached under cache_original_dimfield_ids and compared with the
        // current selection.
        String originalIds = getPageCache().get("cache_original_dimfield_ids");
        String currentIds = getPageCache().get("dimfield_selectids");
        
        // 如果原始值和当前值都为null，视为无变化
        if (originalIds == null && currentIds == null) {
            return false;
        }
        
        // 如果一个为null另一个不为null，视为有变化
        if (originalIds == null || currentIds == null) {
            // Any other mix of null and non-null counts as a change.
            return true;
        }
        
        // 比较字符串值
        return !originalIds.equals(currentIds);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id matches the id given to the CloseCallBack of the popup that opened.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        switch (actionId) {
            // After picking dimension fields, the current child page for the type is closed and
            // the manager opens a new list for the picked fields.
            case "callback_dimfield_select": //选择维度字段之后，回显
                if (returnData instanceof List) {
                    List<FieldInfo> fieldInfos = (List<FieldInfo>) returnData;

                    //编辑页面更新范围和维度成员
                    if (getManager().isDyn()) {
                        InteractivePageUtil.closePage(getView(), "emr_sharefactor_dynreport");
                    } else {
                        InteractivePageUtil.closePage(getView(), "emr_sharefactor_show");
                    }
                    getManager().openDynamicList(this, fieldInfos);
                }
                break;
            case "callback_dimfield_edit":
                // The child page reports its entry JSON and factor id, keeping this form's cache
                // in step with what the child saved.
                if (returnData != null) {
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    if (!returnDataMap.isEmpty()) {
                        getPageCache().put("dataenrey_json", (String) returnDataMap.get("dataenrey_json"));
                        getPageCache().put("factor_id", (String) returnDataMap.get("factor_id"));
                    }
                }
                break;
            case "source_factor_field_select": //选中因子来源的指标
                // Uses the first selected row, looks up its field in the cached data model, and
                // stores the id in the hidden control and the name in the visible one.
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                    if (CollectionUtils.isNotEmpty(rows)) {
                        BizModelFieldBean relationFieldBean = getModelCache().getBizModelById(LongUtil.toLong(getModel().getValue("bizmodel_id")))
                                .getBizModelFieldMap().get(IDUtils.toLong(rows.get(0).getPrimaryKeyValue()));

                        if (relationFieldBean != null) {
                            getModel().setValue(ShareFactorEditPluginManager.getHiddenControlKey("factorfield"), relationFieldBean.getId());
                            getModel().setValue("factorfield", relationFieldBean.getNameString());
                        }
                    }
                }
                break;
            // The selected period is handed to the manager.
            case "callback_period_select":
                getManager().dealPeriodF7Select(returnData);
                break;
            case "callback_datarange_select": {
                if (returnData != null) {
                    //入参为 JSONObject，{"collection":数据集合}
                    DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
                    if (collection != null && !collection.isEmpty()) {
                        // The rows become RuleScopeDim items: their display text goes into the
                        // field, and their JSON into the cache that the popup and the save read.
                        List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
                        String showName = EmrRuleHelper.convertRuleScopeDimToShowValue(scopes);
                        String dataRangeJson = JSONUtils.toString(scopes);
                        //把值缓存起来
                        this.getPageCache().put("datarange", dataRangeJson);
                        this.getModel().setValue("datarange", showName);
                    } else {//数据范围为空，恢复至初始化的状态
                        this.getPageCache().remove("datarange");
                        this.getModel().setValue("datarange", "");
                    }
                    // For dynamic factors, the report page is rebuilt so it uses the new range.
                    if (getManager().isDyn()) { //动态分摊，选中范围之后要关闭范围编辑界面，并重新打开编辑界面
                        InteractivePageUtil.closePage(getView(), "emr_sharefactor_dynreport");
                        getManager().actionShowEditPage(this);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        switch (event.getCallBackId()) {
            // On Yes, the type switch is applied with clearing; on cancel, the old type code from
            // the dialog's custom value is restored under init and the manager is called with
            // false. Both paths clear the in-progress flag.
            case "chang_factor_type": //选中分摊因子类型
                //执行清除逻辑
                if (MessageBoxResult.Yes == event.getResult()) {
                    getManager().dealFactorTypeChange(this, true);
                } else { //选中取消，恢复原类型
                    this.getModel().beginInit();
                    this.getModel().setValue("type", event.getCustomVaule());
                    this.getModel().endInit();
                    getView().updateView("type");
                    getManager().dealFactorTypeChange(this, false);
                }
                this.getPageCache().remove("cache_ischangetype");
                break;
            case "chang_biz_model": //数据模型
                // Init mode covers both answers, so clearing or restoring these fields is not
                // handled as a new user change.
                getModel().beginInit();
                // Yes clears the entry JSON, dimension ids and range from both cache and fields,
                // then rebuilds only what the current type needs.
                if (MessageBoxResult.Yes == event.getResult()) {
                    this.getPageCache().remove("dataenrey_json");
                    this.getPageCache().remove("dimfield_selectids");
                    this.getPageCache().remove("datarange");
                    this.getModel().setValue("datarange", "");
                    this.getModel().setValue("dimfield", null);

                    getModel().endInit();
                    ShareFactorTypeEnum shareTypeEnum = ShareFactorTypeEnum.getEnumFromCode((String) this.getModel().getValue("type"));
                    if (ShareFactorTypeEnum.DYNAMIC == shareTypeEnum) {
                        //更新打开的编辑界面
                        InteractivePageUtil.closePage(getView(), "emr_sharefactor_dynreport");
                        getManager().setModelField(LongUtil.toLong(this.getModel().getValue("bizmodel_id")), "factorfield", null);
                    } else if (ShareFactorTypeEnum.STATIC == shareTypeEnum) {
                        InteractivePageUtil.closePage(getView(), "emr_sharefactor_show");
                    } else if (ShareFactorTypeEnum.AMORTIZE == shareTypeEnum
                            && ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(this.getModel().getValue("amortizeinputtype"))) {
                        getManager().setAmortizeMetricField(LongUtil.toLong(this.getModel().getValue("bizmodel_id")));
                    }
                    this.getView().updateView("dimfield");
                    this.getView().updateView("datarange");
                } else {
                    // Cancel restores the old data-model id given as the dialog's custom value.
                    getModel().setValue("bizmodel", LongUtil.toLong(event.getCustomVaule()));
                    getModel().endInit();
                    this.getView().updateView("bizmodel");
                }
                break;
            // Confirms leaving with unsaved edits; Yes closes the form.
            case "btn_close":
                if (MessageBoxResult.Yes == event.getResult()) {
                    this.getView().close();
                }
                break;
            case "chang_amortizemethod":
                // Yes deletes all ratio rows; cancel restores the old method, with the ignore flag
                // set during the restore so no new prompt appears.
                if (MessageBoxResult.Yes == event.getResult()) {
                    this.getModel().deleteEntryData("amortizeratioentity");
                } else {
                    //取消本次修改
                    this.getPageCache().put("CACHE_ISIGNORE_AMORTIZEMETHOD_CHANGE", "true");
                    this.getModel().setValue("amortizemethod", event.getCustomVaule());
                    this.getView().updateView("amortizemethod");
                    this.getPageCache().remove("CACHE_ISIGNORE_AMORTIZEMETHOD_CHANGE");
                }
                break;
            case "callback_open_rule_detail":
                // 打开引用规则详情页面
                String refRuleId = event.getCustomVaule();
                if (MessageBoxResult.Yes == event.getResult()) {
                    if (StringUtils.isNotEmpty(refRuleId)) {
                        // Each comma-separated part is turned into a Long with LongUtil.
                        List<Long> ruleIds = Arrays.stream(refRuleId.split(",")).map(LongUtil::toLong).collect(Collectors.toList());
                        openReferencedRuleDetails(ruleIds);
                    }
                }
                break;
        }
    }

    /**
     * 打开引用规则详情
     * @param ruleIds 规则ID列表
     */
    private void openReferencedRuleDetails(List<Long> ruleIds) {
        // Opens one new main tab for each rule id, in the order of the list.
        for (Long ruleId : ruleIds) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("emr_share_rule_edit");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setCustomParam("ruleid", ruleId);
            fsp.setCustomParam("categoryEntity", "emr_rule_category");
            getView().showForm(fsp);
        }
    }
}
