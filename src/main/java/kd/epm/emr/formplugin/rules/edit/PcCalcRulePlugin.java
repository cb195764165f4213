/*
 * Runs the edit form for a conversion rule. It either loads an existing rule or fills in defaults
 * from the show parameters, then opens selection dialogs and writes their results back into the
 * form. It also saves, submits, enables, disables and debugs the rule through the lazily built
 * manager. Most selectable fields come in pairs: a visible display-text field, and a hidden field
 * with the same key plus "_value" that holds ids or JSON. Edits that would wipe dependent content
 * ask for confirmation first. The page cache carries the old values and a "cache_isclearparams"
 * flag through that round trip, so the follow-up programmatic changes do not prompt again. A
 * "rule_is_modify" cache flag, written by setModify, tracks unsaved edits.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.exchangerate.ExchangeRateService;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.pccalcrule.models.PcConvertPathVo;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 折算规则编辑表单
 *
 */
public class PcCalcRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {
    /**
     * Built on first use from this form's model and page cache; always read it through getManager
     * rather than directly.
     */
    private PcCalcRulePluginManager manager;

    public PcCalcRulePluginManager getManager() {
        if (manager == null) {
            manager = new PcCalcRulePluginManager(this.getModel(), this.getPageCache());
        }
        return manager;
    }

    /**
     * Decides between edit and create mode from the custom parameters. A "ruleid" parameter means
     * an existing rule is loaded into the form. Without it, the header is filled from the "model",
     * "domain" and category parameters, and model and domain are also copied into the page cache.
     * In both modes the conversion entity is then preselected when the domain has exactly one
     * entity dimension.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long ruleId = LongUtil.toLong(customParams.get("ruleid"));
        if (IDUtils.isNotNull(ruleId)) {
            // Loading goes through initPageData, which clears the modified flag at its end, so
            // opening a saved rule does not count as an edit.
            initPageData(ruleId);//编辑态
        } else {
            //给模板赋默认值
            this.getModel().beginInit();
            Long modelId = LongUtil.toLong(customParams.get("model"));
            Long domainId = LongUtil.toLong(customParams.get("domain"));
            this.getPageCache().put("cache_model", modelId + "");
            this.getPageCache().put("cache_domain", domainId + "");
            this.getModel().setValue("model", modelId);
            this.getModel().setValue("domain", domainId);
            this.getModel().setValue("rulecategory", customParams.get("categoryName"));
            // A new rule starts in the EditUnSave status until its first save moves it to
            // SaveUnSubmit.
            this.getModel().setValue("rulescommitstatus", RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue());
            this.getPageCache().put("categoryId", (String) customParams.get("categoryId"));
            this.getPageCache().put("categoryEntity", (String) customParams.get("categoryEntity"));
            this.getModel().endInit();
            this.getView().updateView();
        }


        // This runs after either branch, so both a loaded rule and a new rule need a domain.
        // Without one, an error is shown and entity defaulting is skipped.
        Long domainId = (Long) getModelValue("domain_id");
        if (IDUtils.isNull(domainId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择业务模型。", "PcCalcRulePlugin_1", "epm-emr-formplugin"));
            return;
        }
        List<Long> entityDimIds = getManager().getEntityDimIds(domainId);
        // Only a single candidate is filled in automatically; with two or more, the user picks one
        // through the pccalcentity click dialog. The display field gets the dimension name, and
        // the hidden field gets its id as text.
        if (CollectionUtils.isNotEmpty(entityDimIds) && entityDimIds.size() == 1) {
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
            DimensionBean dimension = (DimensionBean) emrModelCache.getDimensionById(entityDimIds.get(0));
            this.setControlValue("pccalcentity", dimension.getNameString(), dimension.getId() + "", null);
        }
    }

    /**
     * Registers three kinds of listeners. The three base-data lookups get F7 hooks, the text
     * fields that open custom dialogs get click listeners, and both toolbars get item-click
     * listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, new String[]{"templates", "pccalcmodel", "ratescheme"});
        this.addClickListeners(new String[]{"pccalcscope", "pccalcfield", "pccalcentity", "executecond",
                "pcconverdim", "originmember", "targetmember"});
        this.addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap"});
    }

    /**
     * Narrows each lookup to the current model and business domain before its list opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        long modelId = this.getModelId();
        if ("pccalcmodel".equals(name)) {
            //过滤出不包含计量数据类型以及维度类型为货币的业务模型
            Set<Long> expressIds = new HashSet<>(16);
            expressIds.addAll(EmrRuleHelper.getNotContainMetricBizModelIds(modelId));
            expressIds.addAll(EmrRuleHelper.getNotContainDimTypeBizModelIds(modelId, DimTypeEnum.Currency));
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            QFilter modelFilter = new QFilter("model", "=", modelId);
            modelFilter = modelFilter.and(new QFilter("enable", "=", "1"));
            modelFilter = modelFilter.and(new QFilter("businessdomainid", "=", getDomainId()));
            if (CollectionUtils.isNotEmpty(expressIds)) {
                modelFilter = modelFilter.and(new QFilter("id", "not in", expressIds));
            }
            param.getListFilterParameter().setFilter(modelFilter);
        } else if ("templates".equals(name)) {
            // Rule templates are limited to the same model and business domain.
            evt.addCustomQFilter(new QFilter("model", "=", modelId).and("businessdomain", "=", this.getDomainId()));
        } else if ("ratescheme".equals(name)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // A rule takes exactly one rate scheme, so its lookup is single-select.
            listShowParameter.setMultiSelect(false);
            evt.addCustomQFilter(
                    new QFilter("model", "=", modelId)
                            .and("domain", "=", getDomainId())
            );
        }
    }

    /**
     * Dispatches the toolbar buttons. Refresh, close and submit are confirmed first and finish in
     * confirmCallBack under the callback ids they pass. Debug opens a parameter dialog whose
     * result finishes in closedCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                // When the check fails, nothing is saved and no message is shown here.
                // getRule(false) builds the rule for a plain save, whereas submit builds it with
                // getRule(true).
                if (getManager().checkBeforeSave(getView())) {
                    RuleBean rule = getManager().getRule(false);
                    doSave(rule);
                    // The status is set after doSave because setModify(false) leaves the status
                    // alone. Without this line, the rule would keep its EditUnSave status after a
                    // successful save.
                    this.setStatus(RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PcCalcRulePlugin_2", "epm-emr-formplugin"));
                }
                break;
            case "bar_enable":
                // The manager switches the rule status through the view, and a log entry is then
                // written with the rule number.
                getManager().switchRuleStatus(this.getView(), RuleStatusEnum.ENABLE);
                writeLog(OperationTypeEnum.ENABLE,
                        OperationMsgUtil.getEnableSucWithNumber((String) getModelValue("rulenumber")));
                break;

            case "bar_disable":
                getManager().switchRuleStatus(this.getView(), RuleStatusEnum.DISABLE);
                writeLog(OperationTypeEnum.DISABLE,
                        OperationMsgUtil.getEnableFailWithNumber((String) getModelValue("rulenumber")));
                break;
            case "bar_refresh":
                // Refresh asks first only when unsaved changes exist. A confirmed answer comes
                // back as "refreshConfirm" and repeats the same clear-and-reload steps as the else
                // branch.
                if (getManager().isModify()) {
                    this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否刷新？", "PcCalcRulePlugin_3", "epm-emr-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshConfirm", this));
                } else {
                    // Clears the manager's logic parameters, then reloads the rule from the stored
                    // ruleid. initPageData also resets the modified flag.
                    getManager().clearLogicParams();
                    initPageData(LongUtil.toLong(getModelValue("ruleid")));
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "PcCalcRulePlugin_4", "epm-emr-formplugin"));
                }
                break;
            case "bar_close":
                // Close follows the same pattern: it asks only when there are unsaved changes, and
                // the answer comes back as "closeConfirm".
                if (getManager().isModify()) {
                    this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否退出？", "PcCalcRulePlugin_5", "epm-emr-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
                } else {
                    this.getView().close();
                }
                break;
            case "bar_debug":
                // A debug run loads the rule by its saved id in doDebug, so unsaved edits would
                // not be tested. That is why the user must save first.
                if (getManager().isModify()) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "PcCalcRulePlugin_6", "epm-emr-formplugin"));
                } else {
                    if (!getManager().checkBeforeSave(getView())) {
                        return;
                    }
                    Long modelId = this.getModelId();
                    Long domainId = this.getDomainId();
                    // Opens the runtime parameter dialog as a modal. It receives the manager's
                    // debug parameter list as JSON and the rule id as text. Its result returns as
                    // "execute_param", which starts doDebug.
                    FormShowParameter fp = new FormShowParameter();
                    fp.setCloseCallBack(new CloseCallBack(this, "execute_param"));
                    fp.setFormId("emr_rule_task_param");
                    fp.setCustomParam("model", modelId);
                    fp.setCustomParam("domain", domainId);
                    fp.setCustomParam("isShowRequest", true);
                    fp.setCustomParam("paramList", SerializationUtils.toJsonString(getManager().getDebugParams()));
                    fp.setCustomParam("id", LongUtil.toLong(getModelValue("ruleid")) + "");
                    fp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fp);
                }
                break;
            case "bar_submit":
                // Nothing is saved here. The save, the Submited status and the log entry all
                // happen in confirmCallBack under "commitCallBack".
                this.getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "PcCalcRulePlugin_7", "epm-emr-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("commitCallBack", this));
                break;
            case "bar_executelog":

                // The log tab's page id is this page's id plus the rule id, so opening the log
                // again for the same rule reuses that tab. The tab is activated, its list is
                // refreshed and the action is sent, instead of opening a duplicate tab.
                String ruleId = (String) getModelValue("ruleid");
                IFormView view = this.getView();
                IFormView mainPageView = view.getMainView();
                ListShowParameter formShowParameter = new ListShowParameter();

                if (StringUtils.isNotEmpty(ruleId)) {
                    String pageId = this.getView().getPageId() + ruleId;
                    // 查找父页面中是否存在该规则的日志页签
                    if (mainPageView != null && mainPageView.getView(pageId) != null) {
                        IFormView childView = mainPageView.getView(pageId);
                        childView.activate();
                        BillList billList = (BillList) childView.getControl("billlistap");
                        billList.refresh();
                        view.sendFormAction(childView);

                        return;
                    }
                    // A page id is set only when a rule id exists. For an unsaved rule, each click
                    // opens a new tab.
                    formShowParameter.setPageId(pageId);
                }

                // 没有找到则创建一个新页签
                formShowParameter.setBillFormId("emr_rule_log");
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());

                formShowParameter.setCustomParam("model", this.getModelValue("model_id"));
                formShowParameter.setCustomParam("domain", this.getModelValue("domain_id"));
                formShowParameter.setCustomParam("type", RuleLogTypeEnum.RULE_DEBUG.getValue());
                // The log list is filtered to debug-type entries triggered by this rule.
                // triggerIds is a JSON set holding the single rule id.
                formShowParameter.setCustomParam("triggerIds", SerializationUtils.toJsonString(Sets.newHashSet(LongUtil.toLong(ruleId))));
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }

    }

    /**
     * 初始化页面数据
     */
    private void initPageData(Long ruleId) {
        // The manager loads the rule into the form and the conversion path areas are locked. The
        // view is refreshed, and the modified flag is cleared last so the loading writes do not
        // count as edits.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        getManager().initPageData(this.getView(), ruleId, customParams);
        getManager().lockAllConverArea(getView());
        this.getView().updateView();
        setModify(false);

    }

    /**
     * An existing ruleid means the rule is updated. Otherwise the rule is inserted and the
     * generated id is written back to ruleid, so the next save takes the update path. After an
     * insert, the first logic id goes into the page cache, or null when the rule has no logics,
     * along with the rule's sequence.
     */
    private void doSave(RuleBean rule) {
        if (isEdit()) {
            RuleSaveHelper.updateOneRule(rule);
        } else {
            RuleSaveHelper.saveOneRule(rule);
            getModel().setValue("ruleid", rule.getId());
            getPageCache().put("logicId", CollectionUtils.isNotEmpty(rule.getLogics()) ? ((RuleLogic) rule.getLogics().get(0)).getId() : null);

            getPageCache().put("sequence", String.valueOf(rule.getSequence()));
        }
        setModify(false);
        writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(rule.getNumber()));
    }

    /**
     * Only true changes the status, to EditUnSave. false just clears the cache flag and leaves the
     * status for the caller to set.
     */
    private void setModify(boolean isModify) {
        getPageCache().put("rule_is_modify", String.valueOf(isModify));
        if (isModify) {
            this.setStatus(RuleStatusEnum.RuleLogicStatusEnum.EditUnSave);
        }
    }

    /**
     * A missing ruleid or a blank one counts as a new rule, so doSave inserts instead of updating.
     */
    private boolean isEdit() {
        Object ruleId = getModel().getValue("ruleid");
        return ruleId != null && StringUtils.isNotBlank(ruleId.toString());
    }

    /**
     * Before the conversion path dimension changes, its hidden id list and the manager's current
     * conversion path data are saved into the page cache. If the user later cancels the
     * clear-range confirm, confirmCallBack restores them from there. The snapshot is skipped while
     * cache_isclearparams is set, so the restoring write cannot overwrite it.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        if (e.getProperty().getName().equals("pcconverdim") && !Boolean.parseBoolean(getPageCache().get("cache_isclearparams"))) {
            getPageCache().put("cache_pcconverdimvalue", (String) getModel().getValue(getHiddenControlKey("pcconverdim")));
            getPageCache().put("cache_pcconvervalue", JSONUtils.toString(getManager().getPcConvertPathVo()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every change that reaches this handler marks the rule as modified, including
        // programmatic writes made outside beginInit.
        setModify(true);
        String keyName = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("logicentry");

        switch (keyName) {
            case "pccalcmodel":
                // This confirm fires after the new model is already in the field. It appears only
                // when a previous model existed and logic rows or a conversion path are set. The
                // old model id travels as the confirm's custom value, so Cancel can put it back.
                // Choosing a model for the first time, or changing it while the rule is empty,
                // just applies the default conversion dimension.
                if (!Boolean.parseBoolean(getPageCache().get("cache_isclearparams")) && ArrayUtils.isNotEmpty(e.getChangeSet())) {
                    DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    String pcConverDim = (String) dataModel.getValue("pcconverdim");
                    if (oldValue != null &&
                            (CollectionUtils.isNotEmpty(entryEntity) || StringUtils.isNotBlank(pcConverDim))) {
                        this.getView().showConfirm(
                                "",
                                ResManager.loadKDString("修改折算数据模型会清空所有已设置的规则内容，是否确认修改？", "PcCalcRulePlugin_8", "epm-emr-formplugin"),
                                null,
                                MessageBoxOptions.OKCancel,
                                null,
                                new ConfirmCallBackListener("chang_pc_model", this),
                                null,
                                oldValue == null ? "" : oldValue.getString("id")
                        );
                    } else {
                        this.getManager().setDefaultConvertDim(this.getView());
                    }
                }
                break;
            case "pcconverdim":
                if (!Boolean.parseBoolean(getPageCache().get("cache_isclearparams")) && ArrayUtils.isNotEmpty(e.getChangeSet())) {
                    // A non-empty old value means the path is being changed rather than set for
                    // the first time. If logic rows already have range content, a confirm is shown
                    // that carries the old display text for a restore. Otherwise the hidden ids
                    // are cleared only when the display text was emptied.
                    String pcConverDim = (String) e.getChangeSet()[0].getOldValue();
                    if (StringUtils.isNotEmpty(pcConverDim)) {
                        if (getManager().hasRangeContent()) {
                            this.getView().showConfirm(
                                    "",
                                    ResManager.loadKDString("修改折算路径维度会清空折算逻辑已设置的范围，是否确认修改？", "PcCalcRulePlugin_9", "epm-emr-formplugin"),
                                    null,
                                    MessageBoxOptions.OKCancel,
                                    null,
                                    new ConfirmCallBackListener("chang_pc_convertdim", this),
                                    null,
                                    pcConverDim
                            );
                        } else {
                            if (StringUtils.isBlank((String) e.getChangeSet()[0].getNewValue())) {
                                this.getModel().setValue(getHiddenControlKey(keyName), null);
                            }
                        }
                    }

                }
                break;
            case "pccalcscope":
            case "originmember":
            case "targetmember":
            case "pccalcfield":
            case "pccalcentity":
            case "executecond":
                // When the user empties one of these display fields, its hidden value is cleared
                // too, so the pair stays consistent. Grid fields are cleared in their grid's
                // selected row, while header fields are cleared directly.
                if (!Boolean.parseBoolean(getPageCache().get("cache_isclearparams")) && StringUtils.isBlank((String) e.getChangeSet()[0].getNewValue())) {
                    switch (keyName) {
                        case "pccalcscope":
                            // getSelectRowIndex throws a KDBizException when no row in that grid
                            // is selected, which stops this handler.
                            int selectRowIndex = this.getSelectRowIndex("logicentry");
                            this.getModel().setValue(getHiddenControlKey(keyName), null, selectRowIndex);
                            break;

                        case "originmember":
                            selectRowIndex = getSelectRowIndex("originentryentity");
                            this.getModel().setValue(getHiddenControlKey(keyName), null, selectRowIndex);
                            break;
                        case "targetmember":
                            selectRowIndex = getSelectRowIndex("targetentryentity");
                            this.getModel().setValue(getHiddenControlKey(keyName), null, selectRowIndex);
                            break;
                        default:
                            this.getModel().setValue(getHiddenControlKey(keyName), null);
                            break;
                    }
                }

                break;
        }
    }

    /**
     * Handles the answers to every confirm this form shows, keyed by the callback id given to
     * ConfirmCallBackListener.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        IDataModel dataModel = this.getModel();
        switch (callBackId) {
            case "chang_pc_model":
                // The flag is raised before any write, so beforePropertyChanged and
                // propertyChanged ignore these programmatic changes and do not prompt again. It is
                // removed when the branch ends.
                getPageCache().put("cache_isclearparams", "true");
                // Cancel puts back the previous model id that was carried in the confirm's custom
                // value. Confirming clears the conversion path, both of its fields and all three
                // entry grids inside one init block, and then reapplies the default conversion
                // dimension.
                if (MessageBoxResult.Cancel == event.getResult()) {

                    dataModel.setValue("pccalcmodel", LongUtil.toLong(event.getCustomVaule()));
                    this.getView().updateView("pccalcmodel");
                } else {
                    dataModel.beginInit();
                    dataModel.setValue("pcconverdim", null);
                    dataModel.setValue(getHiddenControlKey("pcconverdim"), null);
                    dataModel.deleteEntryData("logicentry");
                    dataModel.deleteEntryData("originentryentity");
                    dataModel.deleteEntryData("targetentryentity");
                    this.getManager().setDefaultConvertDim(this.getView());
                    dataModel.endInit();

                }
                getPageCache().remove("cache_isclearparams");
                this.getView().updateView();
                break;
            case "refreshConfirm":
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    getManager().clearLogicParams();
                    initPageData(LongUtil.toLong(getModelValue("ruleid")));
                }
                break;
            case "closeConfirm":
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    this.getView().close();
                }
                break;
            case "commitCallBack":
                // Submit runs the same pre-save check as a plain save, then saves a rule built
                // with getRule(true). It sets the Submited status, notifies the user and logs the
                // submit.
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes) && getManager().checkBeforeSave(getView())) {
                    RuleBean rule = getManager().getRule(true);
                    doSave(rule);

                    this.setStatus(RuleStatusEnum.RuleLogicStatusEnum.Submited);
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "PcCalcRulePlugin_10", "epm-emr-formplugin"));
                    writeLog(OperationTypeEnum.SUBMIT, OperationMsgUtil.getSubmitSucWithNumber(rule.getNumber()));
                }
                break;
            case "chang_pc_convertdim":
                getPageCache().put("cache_isclearparams", "true");
                // Cancel restores the old display text from the custom value and the hidden ids
                // and path data from the snapshot. It then rebuilds and relocks the origin and
                // target areas. Confirming keeps the new path and clears the range content of the
                // logic rows instead.
                if (MessageBoxResult.Cancel == event.getResult()) {
                    if (StringUtils.isNotBlank(event.getCustomVaule())) {
                        dataModel.setValue("pcconverdim", event.getCustomVaule());
                        dataModel.setValue(getHiddenControlKey("pcconverdim"), getPageCache().get("cache_pcconverdimvalue"));
                        PcConvertPathVo pcConvertPathVo = (PcConvertPathVo) JSONUtils.parse(getPageCache().get("cache_pcconvervalue"), PcConvertPathVo.class);
                        getManager().initPcConverArea(getView(), pcConvertPathVo);
                        getManager().lockAllConverArea(getView());
                        this.getView().updateView("originentryentity");
                        this.getView().updateView("targetentryentity");

                    }
                    this.getView().updateView("pcconverdim");
                } else {
                    getManager().clearRangeContent();
                    this.getView().updateView("logicentry");
                }
                // The snapshots and the flag are dropped in both outcomes, so a later path change
                // starts from a fresh snapshot.
                getPageCache().remove("cache_pcconverdimvalue");
                getPageCache().remove("cache_pcconvervalue");
                getPageCache().remove("cache_isclearparams");
                break;
        }
    }

    /**
     * Every control shares one modal FormShowParameter that carries modelid, and each case adds
     * its own form id, parameters and close callback. Every case except executecond and
     * pccalcentity first requires a selected business model for the data to convert.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String contorlKey = ((Control) evt.getSource()).getKey();
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        long modelId = getModelId();
        fsp.setCustomParam("modelid", modelId);
        Long pcBizModelId = LongUtil.toLong(this.getModel().getValue("pccalcmodel_id"));
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        switch (contorlKey) {
            case "executecond":
                openExecuteCondPage(fsp);
                break;
            case "pccalcscope":
                if (IDUtils.isNull(pcBizModelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“待折算数据模型”。", "PcCalcRulePlugin_11", "epm-emr-formplugin"));
                    return;
                }
                BizModelBean bizModel = emrModelCache.getBizModelById(pcBizModelId);
                fsp.setFormId("emr_rule_factors_select");
                fsp.setCustomParam("primaryKey", "ScopedF7");
                fsp.setCustomParam("bizmodelid", pcBizModelId);
                fsp.setCustomParam("isShareConfig", true);
                fsp.setCustomParam("isLockExclude", "true");
                fsp.setCustomParam("nullable", "true");
                fsp.setCustomParam("isPcCalc", "true");
                fsp.setCustomParam("scopes", getModelValue(getHiddenControlKey("pccalcscope")));
                // The expressIds set passed to the scope dialog merges three groups. It holds the
                // domain's dimensions, the ids chosen as conversion path dimensions, and the
                // metric fields of the business model. Null results from the two parse steps are
                // skipped.
                Set<Long> expressIds = new HashSet<>(getManager().getDomainDimensionIds(modelId, getDomainId()));
                //加上过滤参数 pcconverdim 中的维度
                List<Long> pcConverFieldIds = JSONUtils.parseArray((String) this.getModelValue(getHiddenControlKey("pcconverdim")), Long.class);
                if (CollectionUtils.isNotEmpty(pcConverFieldIds)) {
                    expressIds.addAll(pcConverFieldIds);
                }
                //加上过滤参数 待折算数据模型中的指标
                List<Long> pcMetricFieldIds = EmrRuleHelper.getBizModelMetricIds(modelId, pcBizModelId);
                if (CollectionUtils.isNotEmpty(pcMetricFieldIds)) {
                    expressIds.addAll(pcMetricFieldIds);
                }
                fsp.setCustomParam("expressIds", expressIds);
                fsp.setCloseCallBack(new CloseCallBack(this, "callback_scope_select"));
                fsp.setCaption(ResManager.loadKDString("待折算数据范围", "PcCalcRulePlugin_12", "epm-emr-formplugin"));
                this.getView().showForm(fsp);
                break;
            case "pccalcfield":
                if (IDUtils.isNull(pcBizModelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“待折算数据模型”。", "PcCalcRulePlugin_11", "epm-emr-formplugin"));
                    return;
                }
                BizModelBean pcBizModelBean = emrModelCache.getBizModelById(pcBizModelId);
                Collection<IBizModelDim> fields = pcBizModelBean.getBizModelDimCollection();
                //筛选出数值且维度为指标度量(度量类)的字段
                Set<Long> fieldIds = fields.stream().filter(f -> f.isDecimal() && f.isMetric()).map(IBaseBizModelDim::getId).collect(Collectors.toSet());
                showFormSelectFields((String) getModelValue(getHiddenControlKey("pccalcfield")), fieldIds, PcCalcRulePluginManager.PC_METRICDATATYPE_SET,
                        ResManager.loadKDString("折算字段", "PcCalcRulePlugin_13", "epm-emr-formplugin"), new CloseCallBack(this, "callback_pccalcfield_select"));
                break;
            case "pccalcentity":
                // The conversion entity is chosen among the entity dimensions of the business
                // domain, in a single-select list.
                Long domainId = (Long) getModelValue("domain_id");
                if (IDUtils.isNull(domainId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择业务模型。", "PcCalcRulePlugin_1", "epm-emr-formplugin"));
                    return;
                }
                List<Long> dimIds = getManager().getEntityDimIds(domainId);
                showDimensionSelect(ResManager.loadKDString("折算主体", "PcCalcRulePlugin_15", "epm-emr-formplugin"), dimIds, false, "callback_pccalc_entity");
                break;
            case "pcconverdim":
                if (IDUtils.isNull(pcBizModelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“待折算数据模型”。", "PcCalcRulePlugin_11", "epm-emr-formplugin"));
                    return;
                }
                BizModelBean bizModelBean1 = emrModelCache.getBizModelById(pcBizModelId);
                // The candidates are the business model's fields whose dimension types are in
                // PCCONVER_DIMTYPES, as resolved by getIdsByDimType. The current choice is passed
                // as its stored JSON string so the dialog can preselect it.
                showDimFieldSelectPage(fsp, ResManager.loadKDString("折算路径维度", "PcCalcRulePlugin_14", "epm-emr-formplugin"), bizModelBean1.getId(), (String) getModelValue(getHiddenControlKey("pcconverdim"))
                        , EmrRuleHelper.getIdsByDimType(bizModelBean1, PcCalcRulePluginManager.PCCONVER_DIMTYPES, bizModelBean1.isMultiAndNotExtModel()), "callback_pcconverdim_select");
                break;
            case "originmember":
            case "targetmember":
                if (IDUtils.isNull(pcBizModelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“待折算数据模型”。", "PcCalcRulePlugin_11", "epm-emr-formplugin"));
                    return;
                }
                BizModelBean bizModelBean2 = emrModelCache.getBizModelById(pcBizModelId);
                dealShowMemberSelect(contorlKey, bizModelBean2);
                break;
        }
    }

    /**
     * Opens a modal single- or multi-select list of emr_dimension records limited to dimIds and
     * ordered by dseq. The preselected row is always read from the hidden pccalcentity value,
     * whatever the caption. The choice returns to closedCallBack under callBack.
     */
    private void showDimensionSelect(String caption, List<Long> dimIds, boolean isMultiSelect, String callBack) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId("emr_dimension");
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setShowApproved(true);
        param.setShowUsed(true);
        param.setLookUp(true);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setShowTitle(false);
        param.setMultiSelect(isMultiSelect);
        ListFilterParameter listFilter = new ListFilterParameter();
        listFilter.setQFilters(Lists.newArrayList(new QFilter("id", "in", dimIds)));
        listFilter.setOrderBy("dseq");
        param.setListFilterParameter(listFilter);
        String selectDimId = (String) this.getModel().getValue(getHiddenControlKey("pccalcentity"));
        if (StringUtils.isNotBlank(selectDimId)) {
            param.setSelectedRows(new Long[]{LongUtil.toLong(selectDimId)});
        }
        param.setCaption(caption);
        param.setCloseCallBack(new CloseCallBack(this, callBack));
        this.getView().showForm(param);
    }

    /**
     * Opens a multi-select list of emr_relationmodelentity rows whose ids are in filterIds and
     * whose "datatye" value is in dataTypeSet, ordered by dseq. Rows already chosen are
     * preselected by parsing fieldIdsStr as a JSON array of ids.
     */
    private void showFormSelectFields(String fieldIdsStr, Set<Long> filterIds, Set<String> dataTypeSet, String title, CloseCallBack closeCallBack) {
        ListShowParameter param = BosListF7Utils.createListShowParameter("emr_relationmodelentity", closeCallBack);
        param.setShowTitle(true);
        ListFilterParameter listFilter = new ListFilterParameter();
        QFilter qFilter = new QFilter("id", "in", filterIds).and("datatye", "in", dataTypeSet);
        listFilter.setQFilters(Lists.newArrayList(qFilter));
        listFilter.setOrderBy("dseq");
        param.setListFilterParameter(listFilter);
        param.setMultiSelect(true);
        if (StringUtils.isNotBlank(fieldIdsStr)) {
            List<Long> selectFieldIds = JSONUtils.parseArray(fieldIdsStr, Long.class);
            if (CollectionUtils.isNotEmpty(selectFieldIds)) {
                param.setSelectedRows(selectFieldIds.toArray());
            }
        }
        param.setCaption(title);
        this.getView().showForm(param);
    }

    /**
     * Returns the first selected row of the grid. When no row is selected it throws a
     * KDBizException carrying a prompt, which aborts whichever handler asked.
     */
    private Integer getSelectRowIndex(String entryKey) {
        EntryGrid paramGrid = getControl(entryKey);
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows != null && selectRows.length >= 1) {
            return selectRows[0];
        }
        throw new KDBizException(ResManager.loadKDString("请选择需要操作的数据行。", "PcCalcRulePlugin_16", "epm-emr-formplugin"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionKey = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return data means the dialog closed without a result, so nothing is written.
        if (returnData == null) {
            return;
        }
        IDataModel dataModel = this.getModel();
        switch (actionKey) {
            case "callback_scope_select":
            case "callback_executecond_select":
                // Scope and execute condition share this path. The returned collection becomes a
                // RuleScopeDim list, stored as JSON in the hidden field alongside a generated
                // display name. The execute condition is a header field, named with a null
                // business model. The scope goes into the selected logic row and is named against
                // the business model being converted.
                boolean isExecuteCond = "callback_executecond_select".equals(actionKey);
                String scopeFieldName = isExecuteCond ? "executecond" : "pccalcscope";
                //获取表体选择的行索引,待折算逻辑配置范围
                Integer selectRowIndex = isExecuteCond ? null : getSelectRowIndex("logicentry");
                DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
                List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
                String showName = EmrRuleHelper.getScopeDimsShowName(getModelId(), isExecuteCond ? null : LongUtil.toLong(dataModel.getValue("pccalcmodel_id")), scopes, false, isExecuteCond);
                String value = JSONUtils.toString(scopes);
                this.setControlValue(scopeFieldName, showName, value, selectRowIndex);
                break;
            case "callback_pccalcfield_select":
                if (returnData instanceof ListSelectedRowCollection) {
                    String fieldName = "callback_pccalcfield_select".equals(actionKey) ? "pccalcfield" : "pcconverdim";
                    ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                    if (CollectionUtils.isNotEmpty(rows)) {
                        BizModelBean bizModelBean = getModelCache().getBizModelById(LongUtil.toLong(dataModel.getValue("pccalcmodel_id")));
                        // The display text joins the names of the selected fields with commas and
                        // drops ids the business model does not know. The hidden value keeps all
                        // selected ids as JSON. For example, ids 11 and 12, where only 11 resolves
                        // to a field named Amount, give the display "Amount" and the hidden
                        // "[11,12]".
                        List<Long> ids = rows.stream().map(d -> LongUtil.toLong(d.getPrimaryKeyValue())).collect(Collectors.toList());
                        String calcFieldShowName = ids.stream().map(id -> {
                            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(id);
                            return bizModelDim == null ? "" : bizModelDim.getNameString();
                        }).filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
                        this.setControlValue(fieldName, calcFieldShowName, JSONUtils.toString(ids), null);
                    }
                }
                break;
            case "execute_param":
                // Each entry's key becomes a common parameter of the execution, paired with the
                // entry's p1 and p2 values.
                Map<String, Pair<Long, String>> paramData = (Map<String, Pair<Long, String>>) returnData;
                String rid = (String) this.getModelValue("ruleid");
                if (paramData == null) {
                    return;
                }
                BizRuleExecParam ruleParam = new BizRuleExecParam();
                Map<String, Long> debugParamMap = new HashMap<>();
                if (!paramData.isEmpty()) {
                    for (Map.Entry<String, Pair<Long, String>> kv : paramData.entrySet()) {
                        ruleParam.addCommonParamPair(kv.getKey(), kv.getValue().p1, kv.getValue().p2);
                        debugParamMap.put(kv.getKey(), kv.getValue().p1);
                    }
                }
                doDebug(rid, ruleParam);
                break;
            case "callback_pccalc_entity":
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                    if (CollectionUtils.isNotEmpty(listSelectedRows)) {
                        // The entity lookup is single-select, so only the first row is used. Its
                        // name goes to the display field and its primary key to the hidden field.
                        ListSelectedRow listSelectedRow = listSelectedRows.get(0);
                        this.setControlValue("pccalcentity", listSelectedRow.getName(), listSelectedRow.getPrimaryKeyValue(), null);
                    }
                }
                break;
            case "callback_origin_memberselect":
            case "callback_target_memberselect":
                dealMemberSelectCallBack(actionKey, returnData);
                break;
            case "callback_pcconverdim_select":
                if (returnData instanceof List) {
                    List<FieldInfo> fieldInfos = (List<FieldInfo>) returnData;
                    BizModelBean bizModelBean = getModelCache().getBizModelById(LongUtil.toLong(dataModel.getValue("pccalcmodel_id")));
                    // The display text joins the chosen field names with commas, and the hidden
                    // value is the JSON array of their ids. The manager then rebuilds the origin
                    // and target areas for the business model and locks them.
                    String pcConvertDimShowName = fieldInfos.stream().map(FieldInfo::getName).collect(Collectors.joining(","));
                    List<Long> fieldIds = fieldInfos.stream().map(FieldInfo::getId).collect(Collectors.toList());
                    this.setControlValue("pcconverdim", pcConvertDimShowName, JSONUtils.toString(fieldIds), null);
                    getManager().initPcConverArea(getView(), bizModelBean);
                    getManager().lockAllConverArea(getView());
                }
                break;

            default:
                break;
        }
    }


    /**
     * 执行调试任务，进行调试查看计算结果
     *
     * @param ruleParam
     */
    private void doDebug(String rid, BizRuleExecParam ruleParam) {
        // The parameters are validated first. The rule, loaded by its saved id, then runs with the
        // debug log type. The result map is keyed by rule id. An entry that is absent or blank in
        // a non-null map counts as success. A null map or a non-blank entry counts as failure, and
        // both outcomes are logged with the rule number.
        RuleHelper.checkRuleParam(getModelId(), getDomainId(), ruleParam);

        Map<String, Object> params = new HashMap<>();
        params.put("ruleLogType", RuleLogTypeEnum.RULE_DEBUG);
        if (ruleParam != null) {
            params.put("bizRuleExecCommonParam", ruleParam.getCommonParam());
        }
        Map<Long, String> result = RuleExecuteServiceHelper.executeBizRules(RuleHelper.createRules(getModelId(), LongUtil.toLong(rid), true), params);
        if (result != null && !StringUtils.isNotBlank(result.get(LongUtil.toLong(rid)))) {
            this.getView().showSuccessNotification(ResManager.loadKDString("调试成功，详情请查看执行日志。", "PcCalcRulePlugin_18", "epm-emr-formplugin"));

            writeLog(OperationTypeEnum.DEBUG, OperationMsgUtil.getDebugSucWithNumber((String) getModelValue("rulenumber")));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("调试失败，详情请查看执行日志。", "PcCalcRulePlugin_17", "epm-emr-formplugin"));
            writeLog(OperationTypeEnum.DEBUG, OperationMsgUtil.getDebugFailWithNumber((String) getModelValue("rulenumber")));
        }
    }

    /**
     * Writes the display text to controlKey and the payload to its hidden "_value" field, either
     * in the given entry row or in the header when rowIndex is null. The display field is written
     * first, so pcconverdim's beforePropertyChanged still sees the old hidden ids when it takes
     * its snapshot.
     */
    private void setControlValue(String controlKey, String value, Object hiddenValue, Integer rowIndex) {
        if (rowIndex != null) {
            this.getModel().setValue(controlKey, value, rowIndex);
            this.getModel().setValue(getHiddenControlKey(controlKey), hiddenValue, rowIndex);
        } else {
            this.getModel().setValue(controlKey, value);
            this.getModel().setValue(getHiddenControlKey(controlKey), hiddenValue);
        }
    }

    /**
     * Maps a display field to its hidden payload field; for example, "pccalcscope" becomes
     * "pccalcscope_value".
     */
    private static String getHiddenControlKey(String controlKey) {
        return controlKey + "_value";
    }

    private Long getDomainId() {
        return (Long) this.getModelValue("domain_id");
    }

    /**
     * Cancels adding an entry row when no business model is selected for conversion, so new rows
     * always have a model to take their defaults from.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof NewEntry) {
            String operateKey = ((NewEntry) source).getOperateKey();
            if ("newentry".equals(operateKey)) {
                Long pcBizModelId = LongUtil.toLong(this.getModel().getValue("pccalcmodel_id"));
                if (IDUtils.isNull(pcBizModelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“待折算数据模型”。", "PcCalcRulePlugin_11", "epm-emr-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // The business model id is read before the switch because both operations need it to
        // decide whether the conversion field is fixed.
        Long pcBizModelId = LongUtil.toLong(this.getModel().getValue("pccalcmodel_id"));
        switch (event.getOperateKey()) {
            case "newentry":
                // New logic row defaults work as follows. For a multi-currency, non-extended
                // business model, the conversion field is fixed to the money field and locked;
                // otherwise it stays editable. The rate scheme defaults to the domain's default
                // scheme when one exists.
                Integer selectRowIndex = this.getSelectRowIndex("logicentry");
                if (selectRowIndex != null) {
                    if (IDUtils.isNotNull(pcBizModelId)) {
                        BizModelBean bizModelBean = this.getModelCache().getBizModelById(pcBizModelId);
                        boolean isMultl = bizModelBean.isMultiAndNotExtModel();
                        if (isMultl) {//多币制模型折算字段默认为"金额"
                            this.setControlValue("pccalcfield", FacTabFieldDefEnum.FIELD_MONEY.getField(), new ArrayList<>(0), selectRowIndex);
                        }
                        this.getView().setEnable(!isMultl, selectRowIndex, "pccalcfield");
                    }
                    DynamicObject dynamicObject = ExchangeRateService.queryDefaultScheme(getModelId(), getDomainId());
                    if (dynamicObject != null) {
                        this.getModel().setValue("ratescheme", dynamicObject.getLong("id"), selectRowIndex);
                    }
                    // Precision comes from the header's defaultprecision, which may be stored as
                    // text or as an Integer, and falls back to "2" when it is blank or of another
                    // type.
                    String defaultPrecision = "";
                    Object value = this.getModel().getValue("defaultprecision");
                    if (value instanceof String) {
                        defaultPrecision = (String) this.getModel().getValue("defaultprecision");
                    } else if (value instanceof Integer) {
                        defaultPrecision = String.valueOf(value);
                    }
                    this.getModel().setValue("precision", StringUtils.isBlank(defaultPrecision) ? "2" : defaultPrecision, selectRowIndex);
                }
                break;
            // The loop treats the last selectRows.length rows as the copies. For example, with 5
            // rows after copying 2, it visits i = 4 and i = 3. It gives each the fixed money
            // field, locks the field and refreshes it.
            case "copyentryrow":
                if (IDUtils.isNotNull(pcBizModelId)) {
                    BizModelBean bizModelBean = this.getModelCache().getBizModelById(pcBizModelId);
                    boolean isMultl = bizModelBean.isMultiAndNotExtModel();
                    if (isMultl) {//多币制模型折算字段默认为"金额"
                        EntryGrid paramGrid = getControl("logicentry");
                        int[] selectRows = paramGrid.getSelectRows();
                        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("logicentry");
                        for (int i = entryEntity.size() - 1; i >= entryEntity.size() - selectRows.length && i > 0; i--) {
                            this.setControlValue("pccalcfield", FacTabFieldDefEnum.FIELD_MONEY.getField(), new ArrayList<>(0), i);
                            this.getView().setEnable(false, i, "pccalcfield");
                            this.getView().updateView("pccalcfield", i);
                        }
                    }

                }
                break;
        }
    }

    /**
     * Uses the same factor dialog as the scope, but scoped to the business domain: bizmodelid
     * carries the domain id and isDomain is true. It is preloaded with the stored executecond
     * JSON, and the result returns as "callback_executecond_select".
     */
    private void openExecuteCondPage(FormShowParameter fsp) {
        fsp.setFormId("emr_rule_factors_select");
        fsp.setCustomParam("primaryKey", "ScopedF7");
        fsp.setCustomParam("bizmodelid", getDomainId());
        fsp.setCustomParam("isShareConfig", true);
        fsp.setCustomParam("isDomain", "true");
        fsp.setCustomParam("isLockExclude", "true");
        fsp.setCustomParam("nullable", "true");
        fsp.setCustomParam("scopes", getModelValue(getHiddenControlKey("executecond")));
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_executecond_select"));
        fsp.setCaption(ResManager.loadKDString("执行条件数据范围", "PcCalcRulePlugin_19", "epm-emr-formplugin")
        );
        getView().showForm(fsp);

    }

    /**
     * 展示成员f7  需要模型权限控制 所以使用这个F7
     *
     * @param dimId  维度id
     * @param callBack
     */
    private void showMembersF7(Long dimId, Long memberId, String callBack) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        DimensionBean dimension = (DimensionBean) emrModelCache.getDimensionById(dimId);
        EmrMemberF7Parameter f7params = new EmrMemberF7Parameter(getModelId(), dimension.getNumber());
        Long businessModelId = this.getDomainId();
        // The member views offered are those the business domain defines for this dimension.
        f7params.setViewFilterList((List) EmrModelCacheHelper.get(getModelId()).getBizModelDomainById(businessModelId).getDimViewMap().get(dimId));

        List<SelectedData> selectedDataList = new ArrayList<>(16);
        // The current member, if any, is preselected with the ONLY range. The dialog is
        // single-select, checks permissions and locks range selection. Its result returns under
        // callBack to dealMemberSelectCallBack.
        if (IDUtils.isNotNull(memberId)) {
            selectedDataList.add(new SelectedData(dimId, memberId, RangeEnum.ONLY.getIndex()));
        }
        if (CollectionUtils.isNotEmpty(selectedDataList)) {
            f7params.setSelectedMembers(selectedDataList);
        }
        f7params.setEnableView(true);
        f7params.setClearSelectWhenChangeView(true);
        f7params.setReturnAllData(true);
        f7params.setVerifyPermission(true);
        f7params.setMultiSelect(false);
        f7params.setShowCustomProperty(false);
        f7params.setShowTextAndTimeProp(true);
        f7params.setLockRangeSelect(true);
        CloseCallBack closeCallBack = new CloseCallBack(this, callBack);
        NewF7Utils.openF8(this.getView(), f7params, closeCallBack);
    }

    /**
     * The origin and target grids mirror each other, differing only in entry, field, member and
     * callback keys. The selected row's hidden dimension field id is resolved against the business
     * model. When it resolves to nothing or has no dimension, no dialog opens.
     */
    private void dealShowMemberSelect(String contorlKey, BizModelBean bizModelBean) {
        IDataModel dataModel = this.getModel();
        String entityName;
        String fieldKey;
        String memberKey;
        String callback;
        if ("originmember".equals(contorlKey)) {
            entityName = "originentryentity";
            fieldKey = "origindim";
            memberKey = "originmember";
            callback = "callback_origin_memberselect";
        } else {
            entityName = "targetentryentity";
            fieldKey = "targetdim";
            memberKey = "targetmember";
            callback = "callback_target_memberselect";
        }
        int selectRowIndex = getSelectRowIndex(entityName);

        Long fieldId = LongUtil.toLong(dataModel.getValue(getHiddenControlKey(fieldKey), selectRowIndex));
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
        if (bizModelDim == null || IDUtils.isNull(bizModelDim.getDimensionId())) {
            return;
        }
        Long dimId = bizModelDim.getDimensionId();
        Long memberId = LongUtil.toLong(dataModel.getValue(getHiddenControlKey(memberKey), selectRowIndex));
        showMembersF7(dimId, memberId, callback);
    }

    /**
     * Writes the first chosen member's name and id into the origin or target grid row that is
     * selected when the dialog closes. Other result types and empty selections are ignored.
     */
    private void dealMemberSelectCallBack(String actionKey, Object returnData) {
        String entityName;
        String memberKey;
        if (returnData instanceof MultiF7Result) {
            if ("callback_origin_memberselect".equals(actionKey)) {
                entityName = "originentryentity";
                memberKey = "originmember";
            } else {
                entityName = "targetentryentity";
                memberKey = "targetmember";
            }
            int selectRowIndex = getSelectRowIndex(entityName);
            MultiF7Result result = (MultiF7Result) returnData;
            List<EpbsSelectedMember> selectedMemberList = result.getSelectedMemberList();
            if (CollectionUtils.isNotEmpty(selectedMemberList)) {
                EpbsSelectedMember epbsSelectedMember = selectedMemberList.get(0);
                String memberStr = epbsSelectedMember.getName();
                String memberHiddenValue = epbsSelectedMember.getId() + "";
                this.setControlValue(memberKey, memberStr, memberHiddenValue, selectRowIndex);
            }

        }
    }

    /**
     * Opens the shared dimension field picker in multi-select mode, with the current ids
     * preselected from selectIdStr. banRepeatDimTypes holds the Currency type. A null filterIds is
     * replaced with an empty set before being passed.
     */
    private void showDimFieldSelectPage(FormShowParameter fsp, String caption, Long bizModelId, String selectIdStr, Set<Long> filterIds, String callBackKey) {
        fsp.setFormId("emr_sharedimfield_select");
        fsp.setCustomParam("bizmodelid", bizModelId);
        fsp.setCustomParam("dimfield_selectids", selectIdStr);
        fsp.setCustomParam("ismul", "true");
        fsp.setCustomParam("banRepeatDimTypes", Sets.newHashSet(DimTypeEnum.Currency.getValue()));
        fsp.setCaption(caption);
        if (filterIds == null) {
            filterIds = new HashSet<>(16);
        }
        fsp.setCustomParam("filterIds", filterIds);
        fsp.setCloseCallBack(new CloseCallBack(this, callBackKey));
        this.getView().showForm(fsp);
    }

    private void setStatus(RuleStatusEnum.RuleLogicStatusEnum status) {
        setStatus(status.getValue());
    }

    /**
     * beginInit and endInit mark this write as initial data, because propertyChanged treats every
     * change it receives as a user edit. updateView then pushes the new status to the client.
     */
    private void setStatus(String status) {
        this.getModel().beginInit();
        this.getModel().setValue("rulescommitstatus", status);
        this.getModel().endInit();
        this.getView().updateView("rulescommitstatus");
    }

}
