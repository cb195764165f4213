/*
 * Drives the editor form for a script rule, from loading the rule through save, submit, debug and
 * help lookup. When the form is opened with a rule id, afterCreateNewData loads the rule.
 * Otherwise it takes the model, domain and category from the show parameters. It then parks the
 * rule's context (category, sequence, logic id, debug and committed scripts) in the page cache.
 * getRule rebuilds a RuleBean from the form fields, that cache and the debug editor, and both
 * doSave and isModefy rely on it. Debugging may first open a parameter dialog whose close callback
 * runs the rule and writes the log to the debug output editor. A help tree and a search box look
 * up entries in emr_rule_help and show their localized text in a markdown panel.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.BizRuleScriptAnalyzer;
import kd.epm.emr.formplugin.rules.base.RuleLogicHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.support.log.ScriptDebugLogInfoUtil;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class ScriptRulePlugin extends AbstractEmrBaseListPlugin implements SearchEnterListener, HyperLinkClickListener {
	/**
	 * Property key looked up by getModelId, which returns 0 when the form's entity has no such
	 * property or its value is not a basedata object.
	 */
	protected static final String KEY_MODEL_ID = "modelid";
	
    /**
     * 模版
     */
    protected static final String TEMPLATES = "templates";

    /**
     * Code editor holding the working (debug) script, which getRule saves as the logic's
     * jsExpression and isModefy inspects for unsaved changes.
     */
    public static final String DEBUG_EDITOR = "debugeditor";
    /**
     * Code editor showing the committed script, filled from the cached jsCommitExpress on load,
     * refresh and submit.
     */
    public static final String RUN_EDITOR = "runeditor";
    /**
     * Code editor that receives the formatted debug log and any execution error after a debug run.
     */
    public static final String DEBUG_CONTENT = "debugcontent";
    public static final String MARKDOWNAP = "markdownap";

    /**
     * Help-method tree grid: row 0 is the group node with id 100, and every help entry is a child
     * row whose pid is 100.
     */
    private static final String TREE_ENTRY_ENTITY = "treeentryentity";

    /**
     * Page cache key under which closedCallBack stores the chosen debug parameters as JSON,
     * mapping each returned key to its selected id.
     */
    public static final String DEBUG_PARAMS = "debug_params";
    /**
     * Dimension type values marked as required ("request") in the debug parameter dialog, but only
     * when the form was opened with isPcCalc set to true.
     */
    private static final Set<String> DEBUG_REQUEST_PARAMS = Sets.newHashSet(DimTypeEnum.Entity.getValue(), DimTypeEnum.Year.getValue(), DimTypeEnum.Period.getValue(), DimTypeEnum.Currency.getValue());

    @Override
    public void initialize() {
        super.initialize();

    }


    /**
     * Wires the template picker filter, help search, help tree hyperlinks and the back label; the
     * back label restores the list panel hidden by showMarkdownContent.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl(TEMPLATES);
        basedataEdit.addBeforeF7SelectListener(this);

        Search search = this.getControl("searchap");
        search.addEnterListener(this);

        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        treeEntry.addHyperClickListener(this);

        Label goBack = getControl("goback");
        goBack.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject evt) {
                // Reverses showMarkdownContent so the rule list panel is shown again and the
                // markdown panel hidden.
                ScriptRulePlugin.this.getView().setVisible(true, "listpanel");
                ScriptRulePlugin.this.getView().setVisible(false, "mkpanel");
            }
        });

    }


    @Override
    public void search(SearchEnterEvent evt) {
        // The entered text is used as an exact help number; with no match the lookup returns null
        // and showMarkdownContent leaves the panels unchanged.
        showMarkdownContent(getLoaclText(evt.getText()));
    }

    /**
     * Returns the help text for one emr_rule_help number in the request language: zh_CN reads
     * zhtext, zh_TW reads twtext, any other language reads entext. Returns null when no record
     * matches.
     */
    private String getLoaclText(String number) {
        DynamicObject dyn = QueryServiceHelper.queryOne("emr_rule_help", "zhtext,twtext,entext", new QFilter[]{new QFilter("number", "=", number)});
        // load content
        String text = null;
        if (dyn != null) {
            Lang lang = RequestContext.get().getLang();
            if (Lang.zh_CN == lang) {
                text = dyn.getString("zhtext");
            } else if (Lang.zh_TW == lang) {
                text = dyn.getString("twtext");
            } else {
                text = dyn.getString("entext");
            }

            // A blank localized column falls back to the simplified Chinese text, so an entry with
            // only zhtext filled still shows something in English or Traditional Chinese sessions.
            if (StringUtils.isBlank(text)) {
                text = dyn.getString("zhtext");
            }
        }
        return text;
    }

    /**
     * Prefix search over help numbers, upper-cased with the English locale before matching, so
     * "sum" queries numbers like "SUM%" in ascending order; blank input yields an empty list
     * without querying.
     */
    public List<String> getSearchList(SearchEnterEvent evt) {
        final String text = evt.getText();
        if (StringUtils.isBlank(text))
            return Collections.emptyList();

        List<String> results = QueryServiceHelper.query("emr_rule_help", "number", new QFilter[]{
                new QFilter("number", "like", text.toUpperCase(Locale.ENGLISH) + "%")
        }, "number asc").stream().map(e -> e.getString("number")).collect(Collectors.toList());

        return results;
    }

    /**
     * Populates the form once on creation, either from a stored rule (edit) or from show
     * parameters (new). Both paths end by caching the category and scripts, which afterBindData
     * and getRule read later.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadMethodHelp();
        String categoryId = null;
        String categoryEntity = null;
        String jsExpression = null;
        String jsCommitExpress = null;
        String rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.Submited.getValue();
        // A non-null ruleid custom parameter selects edit mode; categoryId must then also be
        // passed, because it is dereferenced with toString below.
        Long ruleId = (Long) this.getFormCustomParam("ruleid");
        if (IDUtils.isNotNull(ruleId)) {
            DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
            RuleBean ruleBean = RuleSaveHelper.fromDynamicObject(ruleDyn);
            // Category id and name come from the opener's parameters and replace whatever the
            // stored rule carries.
            ruleBean.setCategoryId(this.getFormCustomParam("categoryId").toString());
            ruleBean.setCategoryName((String) this.getFormCustomParam("categoryName"));
            getModel().setValue("ruleid", ruleBean.getId());
            getModel().setValue("modelid", ruleBean.getModelId());
            getModel().setValue("domainid", ruleBean.getDomainId());
            getModel().setValue("rulenumber", ruleBean.getNumber());
            getModel().setValue("rulename", ruleBean.getName());
            getModel().setValue("rulecategory", (String) ruleBean.getCategoryName());
            getModel().setValue("rulesource", ruleBean.getSourceType());
            getModel().setValue("rulestatus", ruleBean.getStatus());
            getModel().setValue("ruledesc", ruleBean.getDescription());
            if (CollectionUtils.isNotEmpty(ruleBean.getTemplates())) {
                DynamicObjectCollection templates = new DynamicObjectCollection();
                // Each template pair's first element is a template id; the ids are loaded as
                // emr_templateentity objects and set together as the multi-select template value.
                DynamicObject[] assignTemplates = BusinessDataServiceHelper.load(ruleBean.getTemplates().stream().map(p -> p.p1).toArray(), EntityMetadataCache.getDataEntityType("emr_templateentity"));
                for (DynamicObject assignTemplate : assignTemplates) {
                    templates.add(assignTemplate);
                }
                if (CollectionUtils.isNotEmpty(templates)) {
                    getModel().setValue(TEMPLATES, templates);
                }
            }
            categoryId = ruleBean.getCategoryId();
            categoryEntity = ruleBean.getCategoryEntity();
            // Cached so getRule can write the same sequence back when the rule is saved.
            this.getPageCache().put("sequence", String.valueOf(ruleBean.getSequence()));
            // Only the first logic is read; getRule also always builds exactly one logic, so a
            // script rule is handled as a single logic.
            if (CollectionUtils.isNotEmpty(ruleBean.getLogics())) {
                RuleLogic ruleLogic = ruleBean.getLogics().get(0);
                jsCommitExpress = ruleLogic.getCommitJsExpression();
                jsExpression = ruleLogic.getJsExpression();
                // Caching the logic id makes getRule reuse it on save instead of generating a
                // fresh id.
                this.getPageCache().put("logicId", ruleLogic.getId());
                // When the stored logic has no display status, the default Submited set above is
                // kept.
                if (ruleLogic.getDisplayStatus() != null) {
                    rulesCommitStatus = ruleLogic.getDisplayStatus().getValue();
                }
            }
        } else {
            // New rule: model and domain ids come from the show parameters "model" and "domain",
            // converted through their string form.
            long modelId = getLongParamFromView("model");
            long domainId = getLongParamFromView("domain");
            String categoryName = (String) this.getView().getFormShowParameter().getCustomParam("categoryName");
            // 初始化上下文
            getModel().setValue("modelid", modelId);
            getModel().setValue("domainid", domainId);
            getModel().setValue("rulecategory", categoryName);
            categoryId = (String) this.getView().getFormShowParameter().getCustomParam("categoryId");
            categoryEntity = (String) this.getView().getFormShowParameter().getCustomParam("categoryEntity");
        }
        // The commit status is written before the scripts are cached; for a new rule it stays
        // Submited because both cached scripts are null.
        this.updateCommitStatus(rulesCommitStatus);
        this.getPageCache().put("categoryId", categoryId);
        this.getPageCache().put("categoryEntity", categoryEntity);
        // These two cache entries feed afterBindData, which puts them into the editors;
        // jsCommitExpress is also what a plain save keeps as the committed script.
        this.getPageCache().put("jsCommitExpress", jsCommitExpress);
        this.getPageCache().put("jsExpression", jsExpression);

        // Context fields are fixed for this session; only number, name, description, templates and
        // script are edited here.
        this.getView().setEnable(false, "modelid", "domainid", "rulecategory", "rulesource");
        getView().setVisible(true, "listpanel");
        getView().setVisible(false, "mkpanel");
    }

    /**
     * Writes the same status value to both status fields so they always show the same state.
     */
    private void updateCommitStatus(String rulesCommitStatus) {
        this.getModel().setValue("rulescommitstatus", rulesCommitStatus);
        this.getModel().setValue("rulescommitstatus1", rulesCommitStatus);
    }

    /**
     * Builds the help tree from emr_rule_help entries of type "1". It creates one row per entry
     * plus a root, so 3 entries give 4 rows: row 0 is the root and rows 1 to 3 hang under it
     * through pid 100.
     */
    private void loadMethodHelp() {
        DynamicObjectCollection helpDoc = QueryServiceHelper.query("emr_rule_help", "id,number,name", new QFilter[]{new QFilter("type", "=", "1")}, "number asc");

        getModel().batchCreateNewEntryRow(TREE_ENTRY_ENTITY, helpDoc.size() + 1);
        DynamicObject sysRow = getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, 0);
        // The root gets the fixed id 100 and pid 0; children below refer to it through that id.
        setRowData(sysRow, 100L, 0L, "system", ResManager.loadKDString("系统预置", "ScriptRulePlugin_23", "epm-emr-formplugin"), true);
        int rowIndex = 1;
        for (DynamicObject dyn : helpDoc) {
            DynamicObject row = getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, rowIndex);
            setRowData(row, dyn.getLong("id"), 100L, dyn.getString("number"), dyn.getString("name"), false);
            rowIndex++;
        }
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        // Expands the root row so the help entries are visible without a click.
        treeEntry.expand(0);
        this.getView().updateView(TREE_ENTRY_ENTITY);
    }

    private static void setRowData(DynamicObject sysRow, Long id, Long pid, String number, String name, boolean isGroup) {
        sysRow.set("id", id);
        sysRow.set("isgroupnode", isGroup);
        sysRow.set("pid", pid);
        sysRow.set("methodnum", number);
        sysRow.set("mehtodname", name);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked row's methodnum is used as the help number; rows without a matching help
        // record show nothing.
        DynamicObject row = (DynamicObject) getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, event.getRowIndex());
        if (row != null) {
            showMarkdownContent(getLoaclText(row.getString("methodnum")));
        }
    }


    /**
     * Copies the scripts cached in afterCreateNewData into the debug and run editors once the data
     * is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        CodeEdit debugEdit = (CodeEdit) this.getView().getControl(DEBUG_EDITOR);
        debugEdit.setText(getPageCache().get("jsExpression"));

        CodeEdit runEdit = (CodeEdit) this.getView().getControl(RUN_EDITOR);
        runEdit.setText(getPageCache().get("jsCommitExpress"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        Control templates = (Control) evt.getSource();
        String key = templates.getKey();
        // Limits the template picker to templates of this rule's model and business domain.
        if (TEMPLATES.equals(key)) {
            evt.addCustomQFilter(new QFilter("model", "=", getModelId())
                    .and("businessdomain", "=", getDomainId()));
        }
    }


    /**
     * Dispatches toolbar buttons. Save uses getRule(false), which keeps the previously committed
     * script. Submit only asks for confirmation; the actual commit happens in confirmCallBack
     * under "commitCallBack".
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                RuleBean rule = getRule(false);
                if (checkSave(rule)) {
                    doSave(rule);
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ScriptRulePlugin_4", "epm-emr-formplugin"));
                }
                break;
            case "bar_submit":
                getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "ScriptRulePlugin_5", "epm-emr-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("commitCallBack", this));
                break;
            case "bar_enable":
                switchRuleStatus(RuleStatusEnum.ENABLE);
                writeLog(OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber((String) getModelValue("rulenumber")));
                break;
            case "bar_disable":
                switchRuleStatus(RuleStatusEnum.DISABLE);
                writeLog(OperationTypeEnum.DISABLE, OperationMsgUtil.getEnableFailWithNumber((String) getModelValue("rulenumber")));
                break;
            case "bar_debug":
                // Debugging executes the stored rule by id, so unsaved edits in the form must be
                // saved first.
                if (isModefy()) {
                    getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "ScriptRulePlugin_6", "epm-emr-formplugin"));
                    return;
                }
                Long modelId = (Long) this.getModelValue("modelid_id");
                Long domainId = (Long) this.getModelValue("domainid_id");
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
                Set<Long> dimensions = emrModelCache.getBizModelDomainById(domainId).getDimensions();
                // The flag arrives as a string parameter; a missing value parses to false, which
                // skips the currency check and the required markers.
                Boolean isPcCalc = Boolean.parseBoolean((String) this.getFormCustomParam("isPcCalc"));
                // With isPcCalc, the domain must contain a dimension of Currency type; otherwise
                // debugging stops with a tip.
                if (isPcCalc) {
                    boolean hasCurrencyFlag;
                    if (CollectionUtils.isNotEmpty(dimensions)) {
                        hasCurrencyFlag = dimensions.stream().anyMatch(dimId -> DimTypeEnum.Currency.getValue().equals(emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum().getValue()));
                    } else {
                        hasCurrencyFlag = false;
                    }
                    if (!hasCurrencyFlag) {
                        getView().showTipNotification(ResManager.loadKDString("当前业务模型不包含币种维度，无法执行折算类规则。", "ScriptRulePlugin_27", "epm-emr-formplugin"));
                        return;
                    }
                }

                //没维度直接调试
                if (CollectionUtils.isEmpty(dimensions)) {
                    doDebug((String) this.getModelValue("ruleid"), null);
                    break;
                }
                // Each dimension id becomes one dialog entry; with isPcCalc, entries whose
                // dimension type is Entity, Year, Period or Currency get request=true and the
                // others false.
                List<Map<String, Object>> paramList = dimensions.stream().map(e -> {
                    Map<String, Object> item = new HashMap<>(3);
                    item.put("dimension", e);
                    if(isPcCalc) {
                        item.put("request", DEBUG_REQUEST_PARAMS.contains(emrModelCache.getDimTypeByDimensionId(e).getDimTypeEnum().getValue()));
                    }
                    return item;
                }).collect(Collectors.toList());

                FormShowParameter fp = new FormShowParameter();
                fp.setFormId("emr_rule_task_param");
                fp.setCustomParam("isShowRequest", isPcCalc);
                fp.setCustomParam("model", modelId);
                fp.setCustomParam("domain", domainId);
                fp.setCustomParam("paramList", SerializationUtils.toJsonString(paramList));
                fp.setCustomParam("id", LongUtil.toLong(this.getModelValue("ruleid")) + "");
                fp.getOpenStyle().setShowType(ShowType.Modal);
                // The dialog's result comes back to closedCallBack under action id
                // "execute_param", which starts the debug run.
                fp.setCloseCallBack(new CloseCallBack(this, "execute_param"));
                this.getView().showForm(fp);

                break;
            case "bar_executelog":
                // The log page id is this page id plus the rule id, so a second click for the same
                // rule reactivates and refreshes the already open log tab instead of opening
                // another.
                String ruleId = (String) this.getModelValue("ruleid");
                IFormView view = this.getView();
                IFormView mainPageView = view.getMainView();
                ListShowParameter formShowParameter = new ListShowParameter();
                if (StringUtils.isNotEmpty(ruleId)) {
                    String pageId = this.getView().getPageId() + ruleId;
                    if (mainPageView != null && mainPageView.getView(pageId) != null) {
                        IFormView childView = mainPageView.getView(pageId);
                        childView.activate();
                        BillList billList = childView.getControl("billlistap");
                        billList.refresh();
                        view.sendFormAction(childView);
                        return;
                    }
                    // Without a rule id no page id is set, so each click opens a new log page.
                    formShowParameter.setPageId(pageId);
                }
                formShowParameter.setBillFormId("emr_rule_log");
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
                formShowParameter.setCustomParam("model", getModelValue("modelid_id"));
                formShowParameter.setCustomParam("domain", getModelValue("domainid_id"));
                formShowParameter.setCustomParam("type", RuleLogTypeEnum.RULE_DEBUG.getValue());
                // The log list is filtered to debug entries triggered by this rule's id only.
                formShowParameter.setCustomParam("triggerIds", SerializationUtils.toJsonString(Sets.newHashSet(LongUtil.toLong(ruleId))));
                this.getView().showForm(formShowParameter);
                break;
            case "bar_refresh":
                // Refresh discards unsaved edits, so it asks first when isModefy reports changes.
                if (isModefy()) {
                    getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否刷新？", "ScriptRulePlugin_24", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshConfirm", this));
                } else {
                    refreshPage();
                }
                break;
            case "bar_close":
                if (isModefy()) {
                    getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否退出？", "ScriptRulePlugin_25", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
                } else {
                    getView().close();
                }
                break;
        }


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("execute_param".equals(event.getActionId())) {
            Map<String, Pair<Long, String>> returnData =(Map<String, Pair<Long, String>>)  event.getReturnData();
            if (returnData != null) {
                BizRuleExecParam ruleParam = new BizRuleExecParam();
                Map<String, Long> debugParamMap = new HashMap<>();
                if (!returnData.isEmpty()) {
                    for (Map.Entry<String, Pair<Long, String>> kv : returnData.entrySet()) {
                        // Each returned key maps to a pair whose first value is the selected id;
                        // both pair values go into the execution parameter, while only the id is
                        // kept in the cached map.
                        ruleParam.addCommonParamPair(kv.getKey(), kv.getValue().p1, kv.getValue().p2);
                        debugParamMap.put(kv.getKey(), kv.getValue().p1);
                    }
                }
                // The map is cached even when empty, and an empty result still runs the debug with
                // an empty parameter object.
                getPageCache().put(DEBUG_PARAMS, SerializationUtils.toJsonString(debugParamMap));
                doDebug((String) this.getModelValue("ruleid"), ruleParam);
            }
        }
    }

    /**
     * Runs one rule in debug mode and shows the outcome. The result map holds, per rule id, a
     * message that is non-blank only on failure. On failure the debug output shows the formatted
     * log followed by that message on a new line, or the message alone when the log is blank. A
     * metric with the elapsed milliseconds is recorded afterwards.
     */
    private void doDebug(String rid, BizRuleExecParam ruleParam) {
        long start = System.currentTimeMillis();
        // Parameters are checked against the model and domain before execution; the no-dimension
        // path passes null here.
        RuleHelper.checkRuleParam(getModelId(), getDomainId(), ruleParam);
        Map<String, Object> params = new HashMap<>();
        params.put("ruleLogType", RuleLogTypeEnum.RULE_DEBUG);
        if (ruleParam != null) {
            params.put("bizRuleExecCommonParam", ruleParam.getCommonParam());
        }
        // The true flag asks createRules for the debug variant, consistent with the RULE_DEBUG log
        // type passed in params.
        Map<Long, String> result = RuleExecuteServiceHelper.executeBizRules(RuleHelper.createRules(getModelId(), LongUtil.toLong(rid), true), params);
        String content = ScriptDebugLogInfoUtil.formatDebugLogInfo(rid);
        // The rule id string is converted to a long to match the result map's keys.
        if (StringUtils.isNotBlank(result.get(LongUtil.toLong(rid)))) {
            content = StringUtils.isBlank(content) ? result.get(LongUtil.toLong(rid)) : content + System.lineSeparator() + result.get(LongUtil.toLong(rid));
            getView().showErrorNotification(ResManager.loadKDString("调试失败。", "ScriptRulePlugin_20", "epm-emr-formplugin"));
            writeLog(OperationTypeEnum.DEBUG,OperationMsgUtil.getDebugFailWithNumber((String) this.getModelValue("rulenumber")));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("调试成功。", "ScriptRulePlugin_19", "epm-emr-formplugin"));
            writeLog(OperationTypeEnum.DEBUG,OperationMsgUtil.getDebugSucWithNumber((String) this.getModelValue("rulenumber")));
        }
        CodeEdit debugContent = (CodeEdit) this.getView().getControl(DEBUG_CONTENT);
        debugContent.setText(content);
        //打点
        MetricsLabelBuilder labels = MetricsLabelBuilder.create()
                .modelId(getModelId())
                .domainId(getDomainId())
                .addLabel("ruleId", rid);
        // Input parameters are added as a metric label only when a parameter object with common
        // parameters exists.
        if (ruleParam != null && ruleParam.getCommonParam() != null) {
            labels.addLabel("inputParams", JSONUtils.toJson(ruleParam.getCommonParam()));
        }
        EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_SCRIPT_RULE,labels,System.currentTimeMillis() - start);
    }

    /**
     * Reloads number, name, description, templates and both scripts from the database, discarding
     * form edits. It does nothing for a rule that was never saved; rulestatus is not reloaded.
     */
    private void refreshPage() {
        String id = (String) this.getModelValue("ruleid");
        if (Strings.isNullOrEmpty(id)) {
            return;
        }
        RuleBean ruleBean = getOriginFromDB(Long.parseLong(id));
        getModel().setValue("rulenumber", ruleBean.getNumber());
        getModel().setValue("rulename", ruleBean.getName());
        getModel().setValue("ruledesc", ruleBean.getDescription());
        if (CollectionUtils.isNotEmpty(ruleBean.getTemplates())) {
            DynamicObjectCollection templates = new DynamicObjectCollection();
            DynamicObject[] assignTemplates = BusinessDataServiceHelper.load(ruleBean.getTemplates().stream().map(p -> p.p1).toArray(), EntityMetadataCache.getDataEntityType("emr_templateentity"));
            for (DynamicObject assignTemplate : assignTemplates) {
                templates.add(assignTemplate);
            }
            if (CollectionUtils.isNotEmpty(templates)) {
                getModel().setValue(TEMPLATES,templates);
            }
        } else {
            // A stored rule without templates clears the form's template selection.
            getModel().setValue(TEMPLATES, null);
        }

        // load content
        if(CollectionUtils.isNotEmpty(ruleBean.getLogics())) {
            RuleLogic ruleLogic = ruleBean.getLogics().get(0);
            CodeEdit debugEdit = (CodeEdit) this.getView().getControl(DEBUG_EDITOR);
            debugEdit.setText(ruleLogic.getJsExpression());
            CodeEdit runEdit = (CodeEdit) this.getView().getControl(RUN_EDITOR);
            runEdit.setText(ruleLogic.getCommitJsExpression());
            this.getPageCache().put("jsCommitExpress", ruleLogic.getCommitJsExpression());
            this.getPageCache().put("jsExpression", ruleLogic.getJsExpression());
            this.getPageCache().put("logicId", ruleLogic.getId());
            // The commit status fields change only when the stored logic carries a display status.
            if (ruleLogic.getDisplayStatus() != null) {
                this.updateCommitStatus(ruleLogic.getDisplayStatus().getValue());
            }
        }

        getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "WebRulePlugin_3", "epm-emr-formplugin"));
    }

    /**
     * Loads the stored rule and completes it with the category id and entity from the page cache
     * and the category name from the form. It also sets the expanded and focused flags of every
     * logic to false. isModefy compares this bean with the one built by getRule.
     */
    public RuleBean getOriginFromDB(Long ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
        RuleBean ruleBean = RuleSaveHelper.fromDynamicObject(rule);
        ruleBean.setCategoryId(getPageCache().get("categoryId"));
        ruleBean.setCategoryName((String) getModelValue("rulecategory"));
        ruleBean.setCategoryEntity(getPageCache().get("categoryEntity"));
        ruleBean.getLogics().forEach(x->{
            x.setExpanded(false);
            x.setFocused(false);
        });
        return ruleBean;
    }


    /**
     * Changes the rule's enable status directly in storage and mirrors it into the rulestatus
     * field; it is refused while the form has unsaved changes.
     */
    private void switchRuleStatus(RuleStatusEnum status) {
        if (isModefy()) {
            getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "ScriptRulePlugin_6", "epm-emr-formplugin"));
            return;
        }
        Object ruleId = getModel().getValue("ruleid");
        RuleSaveHelper.updateRuleStatus(LongUtil.toLong(ruleId), status.getStatus());
        getModel().setValue("rulestatus", status.getStatus());
        getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ScriptRulePlugin_7", "epm-emr-formplugin"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String actionId = evt.getCallBackId();
        switch (actionId) {
            // Submit: getRule(true) sets the committed script equal to the debug script, so after
            // a successful save the run editor and cached jsCommitExpress show the newly committed
            // text.
            case "commitCallBack":
                if (Objects.equals(evt.getResult(), MessageBoxResult.Yes)) {
                    RuleBean rule = getRule(true);
                    if (checkSave(rule)) {
                        doSave(rule);
                        if (CollectionUtils.isNotEmpty(rule.getLogics())) {
                            CodeEdit runEdit = (CodeEdit) this.getView().getControl(RUN_EDITOR);
                            runEdit.setText(rule.getLogics().get(0).getCommitJsExpression());
                            this.getPageCache().put("jsCommitExpress", rule.getLogics().get(0).getCommitJsExpression());
                        }
                        getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ScriptRulePlugin_21", "epm-emr-formplugin"));
                        writeLog(OperationTypeEnum.SUBMIT, OperationMsgUtil.getSubmitSucWithNumber(rule.getNumber()));
                    }
                }
                break;
            // Both confirmations only act on a Yes result; any other result leaves the form as it
            // is.
            case "refreshConfirm":
                if (Objects.equals(evt.getResult(), MessageBoxResult.Yes)) {
                    refreshPage();
                }
                break;
            case "closeConfirm":
                if (Objects.equals(evt.getResult(), MessageBoxResult.Yes)) {
                    getView().close();
                }
                break;
        }
    }


    /**
     * Persists the rule, updating when a rule id is present and inserting otherwise. After an
     * insert the bean's id and sequence are copied into the form and cache, so the next save
     * becomes an update. It then recomputes the commit status: for example, saving debug script
     * "a=2" while "a=1" is committed gives SaveUnSubmit, and identical scripts give Submited.
     */
    private void doSave(RuleBean rule) {
        if (isEdit()) {
            RuleSaveHelper.updateOneRule(rule);
        } else {
            RuleSaveHelper.saveOneRule(rule);
            getModel().setValue("ruleid", rule.getId());
            getPageCache().put("sequence", String.valueOf(rule.getSequence()));
        }
        // Caching the logic id keeps later saves on the same logic; it becomes null when the bean
        // has no logics.
        this.getPageCache().put("logicId", CollectionUtils.isNotEmpty(rule.getLogics()) ? rule.getLogics().get(0).getId() : null);
        if (CollectionUtils.isNotEmpty(rule.getLogics())) {
            // getRule sets the debug script from getCodeEditText, which never returns null, so
            // this comparison does not fail on null.
            if (!rule.getLogics().get(0).getJsExpression().equals(rule.getLogics().get(0).getCommitJsExpression())) {
                this.updateCommitStatus(RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit.getValue());
            } else {
                this.updateCommitStatus(RuleStatusEnum.RuleLogicStatusEnum.Submited.getValue());
            }
            this.getPageCache().put("jsExpression", rule.getLogics().get(0).getJsExpression());
        }
        writeLog(OperationTypeEnum.SAVE,OperationMsgUtil.getSaveSucTipWithNumber(rule.getNumber()));
    }


    /**
     * Checks number, name, model, domain and category id in that order and reports only the first
     * one found empty. Then it validates the debug script with BizRuleScriptAnalyzer; a non-blank
     * error shows a message with details and blocks the save.
     */
    private boolean checkSave(RuleBean rule) {
        if (Strings.isNullOrEmpty(rule.getNumber())) {
            getView().showErrorNotification(ResManager.loadKDString("规则编码不能为空。", "WebRulePlugin_21", "epm-emr-formplugin"));
            return false;
        }
        if (Strings.isNullOrEmpty(rule.getName())) {
            getView().showErrorNotification(ResManager.loadKDString("规则名称不能为空。", "WebRulePlugin_22", "epm-emr-formplugin"));
            return false;
        }
        if (Strings.isNullOrEmpty(rule.getModelId())) {
            getView().showErrorNotification(ResManager.loadKDString("体系不能为空。", "ScriptRulePlugin_1", "epm-emr-formplugin"));
            return false;
        }
        if (Strings.isNullOrEmpty(rule.getDomainId())) {
            getView().showErrorNotification(ResManager.loadKDString("业务模型不能为空。", "ScriptRulePlugin_2", "epm-emr-formplugin"));
            return false;
        }
        if (Strings.isNullOrEmpty(rule.getCategoryId())) {
            getView().showErrorNotification(ResManager.loadKDString("规则分类不能为空。", "ScriptRulePlugin_3", "epm-emr-formplugin"));
            return false;
        }
        if (CollectionUtils.isNotEmpty(rule.getLogics())) {
            BizRuleScriptAnalyzer analyzer = new BizRuleScriptAnalyzer(rule.getLogics().get(0).getJsExpression());
            String errorMsg = analyzer.checkValidate();
            if (StringUtils.isNotBlank(errorMsg)) {
                getView().showMessage(ResManager.loadKDString("业务规则存在错误，请查看详细信息。", "ScriptRulePlugin_22", "epm-emr-formplugin"), errorMsg, MessageTypes.Default);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a RuleBean from the form fields, the page cache and the debug editor, always with
     * exactly one logic. With isCommit the debug text also becomes the committed script. Otherwise
     * the committed script is the cached one, and the status is Submited only when both texts are
     * equal: cache "x" with editor "x" gives Submited, and editor "y" gives SaveUnSubmit.
     */
    private RuleBean getRule(boolean isCommit) {
        RuleBean rule = new RuleBean();
        String id = (String) getModelValue("ruleid");
        // A blank ruleid leaves the bean without an id, which is what makes doSave insert.
        if (!Strings.isNullOrEmpty(id)) {
            rule.setId(id);
        }
        rule.setModelId(Long.toString(getModelId()));
        rule.setDomainId(Long.toString(getDomainId()));
        rule.setName((String) getModelValue("rulename"));
        rule.setNumber((String) getModelValue("rulenumber"));
        rule.setDescription((String) getModelValue("ruledesc"));
        rule.setSourceType((String) getModelValue("rulesource"));
        rule.setRuleType(RuleTypeEnum.SCRIPT.getValue());
        rule.setStatus((String) getModelValue("rulestatus"));
        rule.setCategoryName((String) getModelValue("rulecategory"));
        rule.setCategoryId(getPageCache().get("categoryId"));
        rule.setCategoryEntity(getPageCache().get("categoryEntity"));
        rule.setSequence(NumberUtil.toInt(getPageCache().get("sequence")));

        DynamicObjectCollection templates = (DynamicObjectCollection) getModel().getValue(TEMPLATES);
        List<Pair<Long, Long>> ruleTemplates = new ArrayList<>();
        // Each entry of the template multi-select holds the chosen template in fbasedataid; its id
        // and group are stored as one pair per template.
        templates.forEach(template -> {
            ruleTemplates.add(Pair.onePair(template.getDynamicObject("fbasedataid").getLong("id"),
                    template.getDynamicObject("fbasedataid").getLong("group")));
        });
        rule.setTemplates(ruleTemplates);

        // 获取debugEditor的值
        String text = getCodeEditText(DEBUG_EDITOR);

        RuleLogic logic = new RuleLogic();
        String logicId = getPageCache().get("logicId");

        // The first save of a new rule gets a fresh global id for its logic; doSave then caches it
        // so later saves reuse it.
        logicId = StringUtils.isBlank(logicId) ? String.valueOf(DB.genGlobalLongId()) : logicId;
        logic.setId(logicId);
        logic.setIsEnable(true);
        logic.setJsExpression(text);
        RuleStatusEnum.RuleLogicStatusEnum logicStatusEnum = RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit;
        if (isCommit) {
            logicStatusEnum = RuleStatusEnum.RuleLogicStatusEnum.Submited;
            logic.setCommitJsExpression(text);
        } else {
            logic.setCommitJsExpression(getPageCache().get("jsCommitExpress"));
            if (logic.getJsExpression().equals(logic.getCommitJsExpression())) {
                logicStatusEnum = RuleStatusEnum.RuleLogicStatusEnum.Submited;
            }
        }
        logic.setDisplayStatus(logicStatusEnum);
        rule.setLogics(Lists.newArrayList(logic));
        return rule;
    }


    /**
     * Reports unsaved changes. For an unsaved rule, any non-blank number, name, description or
     * debug script, or any selected template, counts as a change. For a saved rule it builds the
     * current bean and compares it with the stored one through RuleLogicHelper.equalsForScript,
     * loading from the database on each call.
     */
    public boolean isModefy() {
        String id = (String) getModelValue("ruleid");
        DynamicObjectCollection templates = (DynamicObjectCollection) getModel().getValue(TEMPLATES);
        if (StringUtils.isBlank(id)) {
            if (!StringUtils.isNotBlank((String) getModelValue("rulenumber"))) {
                if (!StringUtils.isNotBlank((String) getModelValue("rulename"))) {
                    if (!StringUtils.isNotBlank((String) getModelValue("ruledesc"))) {
                        if (templates.isEmpty()) {
                            if (!StringUtils.isNotBlank(getCodeEditText(DEBUG_EDITOR))) {
                                return false;
                            }
                        }
                    }
                }
            }
        } else {
            RuleBean rule = getRule(false);
            RuleBean originRule = getOriginFromDB(LongUtil.toLong(rule.getId()));
            return !RuleLogicHelper.equalsForScript(rule, originRule);
        }
        return true;
    }

    protected long getLongParamFromView(String paramName) {
        // The parameter is turned into a string before conversion, so a missing parameter reaches
        // LongUtil.toLong as the text "null".
        return LongUtil.toLong("" + this.getView().getFormShowParameter().getCustomParam(paramName));
    }

    @Override
    public long getModelId() {
        // modelid is a basedata field; its id is returned, or 0 when the field is absent or holds
        // no object.
        if (this.getView().getModel().getDataEntityType().getProperties().containsKey(KEY_MODEL_ID)) {
            Object model = this.getView().getModel().getValue(KEY_MODEL_ID);
            if (model instanceof DynamicObject) {
                return ((DynamicObject) model).getLong("id");
            } else {
                return 0L;
            }
        }
        return 0L;
    }

    long getDomainId() {
        // Reads the domain's id field; the cast result is unboxed, so a missing domain fails here
        // with a NullPointerException.
        return (Long) getModelValue("domainid_id");
    }

    /**
     * A rule counts as stored once ruleid has a non-blank value, which doSave sets after the first
     * insert.
     */
    private boolean isEdit() {
        Object ruleId = getModel().getValue("ruleid");
        return ruleId != null && StringUtils.isNotBlank(ruleId.toString());
    }

    /**
     * Normalises an editor's null text to "", so blank checks and equals comparisons on scripts
     * never see null.
     */
    private String getCodeEditText(String control) {
        CodeEdit codeEdit = (CodeEdit) this.getView().getControl(control);
        String text = codeEdit.getText();
        return text == null ? "" : text;
    }

    private void showMarkdownContent(String content) {
        // Blank content is ignored, so the list panel stays visible when a help entry has no text.
        if (StringUtils.isNotBlank(content)) {
            this.getView().setVisible(false, "listpanel");
            this.getView().setVisible(true, "mkpanel");
            Markdown mk = this.getControl("markdownap");
            mk.setText(content);
        }
    }

}
