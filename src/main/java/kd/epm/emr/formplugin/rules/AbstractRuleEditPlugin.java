/*
 * Form plugin base for editing one rule. It loads an existing rule into the form when a valid rule
 * id is passed, or fills in the model and domain of a new one. It builds a RuleBean from the form
 * and validates, saves or submits it, and it enables or disables the rule, runs debug executions
 * and opens the execution log. The page cache carries state between handlers: afterCreateNewData
 * and initPage write the category id, sequence and logic id, and createRuleBean and doSave read or
 * refresh them. Subclasses must report unsaved changes through isModify, which blocks debug and
 * enable/disable and turns refresh and close into confirmations.
 */
package kd.epm.emr.formplugin.rules;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRuleEditPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Page cache key under which closedCallBack stores the debug parameters, serialized as JSON,
     * before running a debug.
     */
    public static final String DEBUG_PARAMS = "debug_params";

    public static final String RULENUMBER = "rulenumber";
    public static final String RULENAME = "rulename";
    public static final String RULEDESC = "ruledesc";
    public static final String TEMPLATES = "templates";
    public static final String MODELID = "modelid";
    public static final String DOMAINID = "domainid";
    public static final String RULECATEGORY = "rulecategory";
    public static final String RULESOURCE = "rulesource";
    public static final String RULESTATUS = "rulestatus";
    public static final String RULESCOMMITSTATUS = "rulescommitstatus";
    /**
     * Page cache key for the id of the rule's single logic. createRuleBean reuses it so that
     * repeated saves keep the same logic id, and generates a new global id while it is blank.
     */
    public static final String LOGIC_ID = "logicId";
    /**
     * Page cache key; the sequence is cached as text and parsed back with NumberUtil.toInt when
     * the bean is built.
     */
    public static final String SEQUENCE = "sequence";
    /**
     * Page cache key, not a form field: the category id lives only in the cache and is read back
     * by createRuleBean.
     */
    public static final String CATEGORY_ID = "categoryId";
    public static final String RULEID = "ruleid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control keyed "templates" must exist on the form; registering here makes
        // beforeF7Select fire when its picker opens.
        BasedataEdit basedataEdit = this.getControl(TEMPLATES);
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control sourcecontrol = (Control) beforeF7SelectEvent.getSource();
        String key = sourcecontrol.getKey();
        if (TEMPLATES.equals(key)) {
            // Restricts the template picker to templates of the current model and of the business
            // domain selected on the form; the "_id" suffix reads the id of the domain base data
            // field.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", getModelId()).and("businessdomain", "=", getModelValue(DOMAINID + "_id")));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A valid rule id in the custom parameters means an existing rule is being edited;
        // otherwise a new rule starts with the caller's model and domain.
        Long ruleId = LongUtil.toLong(this.getFormCustomParam(RULEID));
        if (LongUtil.isvalidLong(ruleId)) { // 编辑
            this.initPage(ruleId);
        } else {
            this.getModel().setValue(MODELID, LongUtil.toLong(this.getFormCustomParam("model")));
            this.getModel().setValue(DOMAINID, LongUtil.toLong(this.getFormCustomParam("domain")));
        }
        // Runs in both branches, so the caller's category name replaces the one initPage loaded
        // from the stored rule.
        this.getModel().setValue(RULECATEGORY, this.getFormCustomParam("categoryName"));
        // Cached because createRuleBean takes the category id from the page cache, and checkSave
        // rejects a bean whose category id is empty.
        this.getPageCache().put(CATEGORY_ID, this.getFormCustomParam("categoryId") + ""); // 缓存规则分类
    }

    protected void initPage(Long ruleId) {
        // Loads the stored entity and converts it to a RuleBean, then copies each property into
        // the matching form field.
        DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
        RuleBean ruleBean = RuleSaveHelper.fromDynamicObject(ruleDyn);
        this.getModel().setValue(RULEID, ruleBean.getId());
        this.getModel().setValue(MODELID, ruleBean.getModelId());
        this.getModel().setValue(DOMAINID, ruleBean.getDomainId());
        this.getModel().setValue(RULENUMBER, ruleBean.getNumber());
        this.getModel().setValue(RULENAME, ruleBean.getName());
        this.getModel().setValue(RULECATEGORY, ruleBean.getCategoryName());
        this.getModel().setValue(RULESOURCE, ruleBean.getSourceType());
        this.getModel().setValue(RULESTATUS, ruleBean.getStatus());
        this.getModel().setValue(RULEDESC, ruleBean.getDescription());
        if (CollectionUtils.isNotEmpty(ruleBean.getTemplates())) {
            DynamicObjectCollection templates = new DynamicObjectCollection();
            // Templates are held as pairs of (template id, group); only the ids (p1) are needed to
            // load the template records.
            DynamicObject[] assignTemplates = BusinessDataServiceHelper.load(
                    ruleBean.getTemplates().stream().map(p -> p.p1).toArray(),
                    EntityMetadataCache.getDataEntityType("emr_templateentity"));
            Collections.addAll(templates, assignTemplates);
            // The field is set only when the load returned records; otherwise it keeps its current
            // value.
            if (CollectionUtils.isNotEmpty(templates)) {
                this.getModel().setValue(TEMPLATES, templates);
            }
        }
        // Cached so that a later save keeps the rule's sequence instead of resetting it.
        this.getPageCache().put(SEQUENCE, String.valueOf(ruleBean.getSequence()));
        if (CollectionUtils.isNotEmpty(ruleBean.getLogics())) {
            // Only the first logic is used; createRuleBean always builds exactly one logic per
            // rule, so its id and display status are taken from index 0.
            RuleLogic ruleLogic = ruleBean.getLogics().get(0);
            this.getPageCache().put(LOGIC_ID, ruleLogic.getId());
            this.getModel().setValue(RULESCOMMITSTATUS, ruleLogic.getDisplayStatus().getValue());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                // A plain save builds the bean with isCommit false, so its logic gets the
                // SaveUnSubmit display status.
                RuleBean rule = this.getRule(false);
                if (this.checkSave(rule)) {
                    this.doSave(rule);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ScriptRulePlugin_4", "epm-emr-formplugin", new Object[0]));
                }
                break;
            case "bar_submit":
                // The submit itself runs in confirmCallBack under "commitCallBack", and only after
                // the user confirms.
                this.getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "ScriptRulePlugin_5", "epm-emr-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
                break;
            case "bar_enable":
                this.switchRuleStatus(RuleStatusEnum.ENABLE);
                // Writes an operation log entry carrying the rule number from the form.
                this.writeLog(OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber((String) this.getModelValue(RULENUMBER)));
                break;
            case "bar_disable":
                this.switchRuleStatus(RuleStatusEnum.DISABLE);
                this.writeLog(OperationTypeEnum.DISABLE, OperationMsgUtil.getEnableFailWithNumber((String) this.getModelValue(RULENUMBER)));
                break;
            case "bar_debug":
                // Debug executes the stored rule by id, so unsaved form edits would not be part of
                // the run; it is refused until the user saves.
                if (this.isModify()) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "ScriptRulePlugin_6", "epm-emr-formplugin"));
                    return;
                }
                Long modelId = this.getModelValue(MODELID + "_id");
                Long domainId = this.getModelValue(DOMAINID + "_id");
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
                // With no dimensions on the business domain, debug runs at once with no
                // parameters. Otherwise a modal dialog collects one value per dimension first.
                Set<Long> dimensions = emrModelCache.getBizModelDomainById(domainId).getDimensions();
                if (CollectionUtils.isEmpty(dimensions)) {
                    this.doDebug(this.getModelValue(RULEID), null);
                } else {
                    // One map per dimension with a single "dimension" entry, e.g. dimensions {5,
                    // 9} give [{dimension=5}, {dimension=9}], sent to the dialog as JSON.
                    List<Map<String, Object>> paramList = dimensions.stream().map(e -> {
                        Map<String, Object> item = new HashMap<>(3);
                        item.put("dimension", e);
                        return item;
                    }).collect(Collectors.toList());
                    FormShowParameter fp = new FormShowParameter();
                    fp.setFormId("emr_rule_task_param");
                    fp.setCustomParam("model", modelId);
                    fp.setCustomParam("domain", domainId);
                    fp.setCustomParam("paramList", SerializationUtils.toJsonString(paramList));
                    fp.setCustomParam("id", LongUtil.toLong(getModelValue(RULEID)) + "");
                    fp.getOpenStyle().setShowType(ShowType.Modal);
                    // The "execute_param" close callback is handled in closedCallBack, which turns
                    // the dialog's result into a BizRuleExecParam and runs doDebug.
                    fp.setCloseCallBack(new CloseCallBack(this, "execute_param"));
                    this.getView().showForm(fp);
                }
                break;
            case "bar_executelog":
                // For a rule that has not been saved yet the id is empty, no fixed page id is set,
                // and a new log page opens each time.
                String ruleId = this.getModelValue(RULEID);
                IFormView view = this.getView();
                IFormView mainPageView = view.getMainView();
                ListShowParameter formShowParameter = new ListShowParameter();
                if (StringUtils.isNotEmpty(ruleId)) {
                    // The page id joins this page's id with the rule id, so each rule has one log
                    // tab. If that tab is already open, it is activated, its list refreshed and
                    // the change sent to the client instead of opening a second tab.
                    String pageId = this.getView().getPageId() + ruleId;
                    if (mainPageView != null && mainPageView.getView(pageId) != null) {
                        IFormView childView = mainPageView.getView(pageId);
                        childView.activate();
                        BillList billList = childView.getControl("billlistap");
                        billList.refresh();
                        view.sendFormAction(childView);
                        return;
                    }
                    formShowParameter.setPageId(pageId);
                }
                formShowParameter.setBillFormId("emr_rule_log");
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
                formShowParameter.setCustomParam("model", this.getModelValue(MODELID + "_id"));
                formShowParameter.setCustomParam("domain", this.getModelValue(DOMAINID + "_id"));
                formShowParameter.setCustomParam("type", RuleLogTypeEnum.RULE_DEBUG.getValue());
                // Filters the log to rule debug records triggered by this rule only, passed as a
                // JSON set holding the one rule id.
                formShowParameter.setCustomParam("triggerIds", SerializationUtils.toJsonString(Sets.newHashSet(LongUtil.toLong(ruleId))));
                this.getView().showForm(formShowParameter);
                break;
            case "bar_refresh":
                if (this.isModify()) {
                    this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否刷新？", "ScriptRulePlugin_24", "epm-emr-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshConfirm", this));
                } else {
                    this.refreshPage();
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "WebRulePlugin_3", "epm-emr-formplugin", new Object[0]));
                }
                break;
            case "bar_close":
                if (this.isModify()) {
                    this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否退出？", "ScriptRulePlugin_25", "epm-emr-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
                } else {
                    // Closing without unsaved changes returns {"msg": "success"} to the parent.
                    // The confirmed close in confirmCallBack closes without returning data.
                    Map<String, Object> returnData = new HashMap<>(16);
                    returnData.put("msg", "success");
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reloads only the number, name, description and templates from the database; the status,
     * category and commit status fields keep their form values. Returns without change for a rule
     * that has no id.
     */
    public void refreshPage() {
        String id = this.getModelValue(RULEID);
        if (StringUtils.isEmpty(id)) {
            return;
        }
        RuleBean ruleBean = this.getOriginFromDB(Long.parseLong(id));
        this.getModel().setValue(RULENUMBER, ruleBean.getNumber());
        this.getModel().setValue(RULENAME, ruleBean.getName());
        this.getModel().setValue(RULEDESC, ruleBean.getDescription());
        DynamicObjectCollection templates = new DynamicObjectCollection();
        DynamicObject[] assignTemplates = BusinessDataServiceHelper.load(
                ruleBean.getTemplates().stream().map(p -> p.p1).toArray(),
                EntityMetadataCache.getDataEntityType("emr_templateentity"));
        Collections.addAll(templates, assignTemplates);
        // When the rule has no templates, the field is cleared with null rather than left holding
        // the old selection.
        this.getModel().setValue(TEMPLATES, CollectionUtils.isNotEmpty(templates) ? templates : null);
    }

    public RuleBean getOriginFromDB(Long ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
        return RuleSaveHelper.fromDynamicObject(rule);
    }

    /**
     * Extension point for subclasses that need to add to the bean; by default it delegates to
     * createRuleBean.
     */
    protected RuleBean getRule(boolean isCommit) {
        return this.createRuleBean(isCommit);
    }

    @NotNull
    public RuleBean createRuleBean(boolean isCommit) {
        RuleBean rule = new RuleBean();
        String id = this.getModelValue(RULEID);
        if (StringUtils.isNotEmpty(id)) {
            rule.setId(id);
        }
        rule.setModelId(this.getModelValue(MODELID + "_id") + "");
        rule.setDomainId(this.getModelValue(DOMAINID + "_id") + "");
        rule.setName(this.getModelValue(RULENAME));
        rule.setNumber(this.getModelValue(RULENUMBER));
        rule.setDescription(this.getModelValue(RULEDESC));
        rule.setSourceType(this.getModelValue(RULESOURCE));
        rule.setStatus(this.getModelValue(RULESTATUS));
        rule.setCategoryName(this.getModelValue(RULECATEGORY));
        rule.setCategoryId(this.getPageCache().get(CATEGORY_ID));
        rule.setSequence(NumberUtil.toInt(this.getPageCache().get(SEQUENCE)));
        // Each row of the multi-select template field holds its base data under "fbasedataid",
        // which provides the template id and its group for the pair.
        DynamicObjectCollection templates = (DynamicObjectCollection) this.getModel().getValue(TEMPLATES);
        List<Pair<Long, Long>> ruleTemplates = new ArrayList<>();
        templates.forEach(template ->
                ruleTemplates.add(Pair.onePair(
                        (long) template.getDynamicObject("fbasedataid").getLong("id"),
                        (long) template.getDynamicObject("fbasedataid").getLong("group"))));
        rule.setTemplates(ruleTemplates);
        RuleLogic logic = new RuleLogic();
        // Reuses the cached logic id or generates a new global id; doSave writes the id back to
        // the cache, so later saves keep it.
        String logicId = StringUtils.isBlank(this.getPageCache().get(LOGIC_ID)) ? GlobalIdUtil.genGlobalLongId() + "" : this.getPageCache().get(LOGIC_ID);
        logic.setId(logicId);
        logic.setIsEnable(true);
        // isCommit picks the logic's display status: Submited for a submit, SaveUnSubmit for a
        // plain save.
        RuleStatusEnum.RuleLogicStatusEnum logicStatusEnum = isCommit ? RuleStatusEnum.RuleLogicStatusEnum.Submited : RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit;
        logic.setDisplayStatus(logicStatusEnum);
        rule.setLogics(Lists.newArrayList(logic));
        return rule;
    }

    /**
     * Checks the required values in order and stops at the first missing one, so only one error
     * notification shows at a time; returns true only when all five are present.
     */
    public boolean checkSave(RuleBean rule) {
        if (Strings.isNullOrEmpty(rule.getNumber())) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则编码不能为空。", "WebRulePlugin_21", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (Strings.isNullOrEmpty(rule.getName())) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则名称不能为空。", "WebRulePlugin_22", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (Strings.isNullOrEmpty(rule.getModelId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("体系不能为空。", "ScriptRulePlugin_1", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (Strings.isNullOrEmpty(rule.getDomainId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("业务模型不能为空。", "ScriptRulePlugin_2", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (Strings.isNullOrEmpty(rule.getCategoryId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则分类不能为空。", "ScriptRulePlugin_3", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    public void doSave(RuleBean rule) {
        // isEdit tests the form's rule id, so a rule with an id is updated and one without is
        // inserted.
        if (this.isEdit()) {
            RuleSaveHelper.updateOneRule(rule);
        } else {
            RuleSaveHelper.saveOneRule(rule);
        }
        // Copies the bean's id into the form after saving so that the next save takes the update
        // path. The logic id and sequence are cached again for the same reason.
        this.getModel().setValue(RULEID, rule.getId());
        this.getPageCache().put(LOGIC_ID, rule.getLogics().get(0).getId());
        this.getPageCache().put(SEQUENCE, String.valueOf(rule.getSequence()));
        if (CollectionUtils.isNotEmpty(rule.getLogics())) {
            this.getModel().setValue(RULESCOMMITSTATUS, rule.getLogics().get(0).getDisplayStatus().getValue());
        }
        // A save log entry is written on both the plain save and the submit path; submit adds its
        // own entry afterwards.
        this.writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(rule.getNumber()));
    }

    private boolean isEdit() {
        Object ruleId = this.getModel().getValue(RULEID);
        return ruleId != null && StringUtils.isNotBlank(ruleId.toString());
    }

    /**
     * Subclasses report whether the form holds unsaved changes; the result gates debug, enable,
     * disable, refresh and close.
     */
    protected abstract boolean isModify();

    /**
     * Refused while there are unsaved changes. Otherwise the new status is written to the database
     * first and then mirrored into the form field.
     */
    private void switchRuleStatus(RuleStatusEnum status) {
        if (this.isModify()) {
            this.getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "ScriptRulePlugin_6", "epm-emr-formplugin"));
            return;
        }
        Object ruleId = this.getModel().getValue(RULEID);
        RuleSaveHelper.updateRuleStatus(LongUtil.toLong(ruleId), status.getStatus());
        this.getModel().setValue(RULESTATUS, status.getStatus());
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ScriptRulePlugin_7", "epm-emr-formplugin", new Object[0]));
    }

    /**
     * Validates the parameters against the model and domain, then executes this one rule with the
     * debug log type. The result map is keyed by rule id, and a non-blank message for this rule
     * counts as a failure. A success or failure notice and a log entry follow.
     */
    public void doDebug(String rid, @Nullable BizRuleExecParam ruleParam) {
        RuleHelper.checkRuleParam(this.getModelId(), this.getModelValue(DOMAINID + "_id"), ruleParam);
        Map<String, Object> params = new HashMap<>();
        params.put("ruleLogType", RuleLogTypeEnum.RULE_DEBUG);
        params.put("bizRuleExecCommonParam", ruleParam == null ? null : ruleParam.getCommonParam());
        Map<Long, String> result = RuleExecuteServiceHelper.executeBizRules(
                RuleHelper.createRules(this.getModelId(), LongUtil.toLong(rid), true),
                params);
        if (StringUtils.isNotBlank(result.get(LongUtil.toLong(rid)))) {
            this.getView().showErrorNotification(ResManager.loadKDString("调试失败。", "ScriptRulePlugin_20", "epm-emr-formplugin", new Object[0]));
            this.writeLog(OperationTypeEnum.DEBUG, OperationMsgUtil.getDebugFailWithNumber((String) this.getModelValue(RULENUMBER)));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("调试成功。", "ScriptRulePlugin_19", "epm-emr-formplugin", new Object[0]));
            this.writeLog(OperationTypeEnum.DEBUG, OperationMsgUtil.getDebugSucWithNumber((String) this.getModelValue(RULENUMBER)));
        }
    }

    /**
     * Unchecked cast: the caller's target type decides T, so a mismatched type fails with
     * ClassCastException at the caller, not here.
     */
    public <T> T getModelValue(String property) {
        return (T) this.getModel().getValue(property);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("execute_param".equals(event.getActionId())) {
            // The dialog returns a map from key to a pair (id, text). Null return data skips the
            // debug. An empty map still runs debug, with an empty parameter object.
            Map<String, Pair<Long, String>> returnData =
                    (Map<String, Pair<Long, String>>) event.getReturnData();
            if (returnData != null) {
                BizRuleExecParam ruleParam = new BizRuleExecParam();
                if (!returnData.isEmpty()) {
                    for (Map.Entry<String, Pair<Long, String>> kv : returnData.entrySet()) {
                        ruleParam.addCommonParamPair(kv.getKey(), kv.getValue().p1, kv.getValue().p2);
                    }
                }
                // The parameters are kept in the page cache as JSON under DEBUG_PARAMS before the
                // debug runs.
                this.getPageCache().put(AbstractRuleEditPlugin.DEBUG_PARAMS, SerializationUtils.toJsonString(ruleParam));
                this.doDebug(this.getModelValue(RULEID), ruleParam);
            }
        }
    }

    /**
     * Delegates to the parent and exposes the data model publicly.
     */
    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String actionId = evt.getCallBackId();
        // The callback id matches the ids registered in itemClick: "commitCallBack",
        // "closeConfirm" and "refreshConfirm". Each acts only when the user answered Yes.
        switch (actionId) {
            case "commitCallBack":
                if (Objects.equals(evt.getResult(), MessageBoxResult.Yes)) {
                    // Submit builds the bean with isCommit true so its logic is marked Submited,
                    // then follows the same validate-and-save path as a plain save.
                    RuleBean rule = this.getRule(true);
                    if (this.checkSave(rule)) {
                        this.doSave(rule);
                        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ScriptRulePlugin_21", "epm-emr-formplugin", new Object[0]));
                        this.writeLog(OperationTypeEnum.SUBMIT, OperationMsgUtil.getSubmitSucWithNumber(rule.getNumber()));
                    }
                }
                break;
            case "closeConfirm":
                if (Objects.equals(evt.getResult(), MessageBoxResult.Yes)) {
                    // Closes without returnDataToParent, unlike the close of an unchanged form in
                    // itemClick.
                    this.getView().close();
                }
                break;
            case "refreshConfirm":
                if (Objects.equals(evt.getResult(), MessageBoxResult.Yes)) {
                    // A confirmed refresh discards the form edits by reloading from the database;
                    // no success notice is shown here.
                    this.refreshPage();
                }
                break;
            default:
                break;
        }
    }
}
