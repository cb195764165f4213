/*
 * Runs the rule list form for standalone rules. It blocks new and import actions on some fixed
 * category nodes, opens dialogs for sorting, global functions, import, rule-type choice and rule
 * editing, and exports the selected rules to a downloadable file. A toolbar click first passes
 * through beforeItemClick, which may cancel it, then through itemClick, which opens a form or runs
 * the export and logs the order, export and import actions. Each dialog registers a close callback
 * whose action id is matched in closedCallBack to refresh the list or open the rule editor. The
 * category tree and the category filters are scoped by the current model and domain.
 */
package kd.epm.emr.formplugin.rules;

import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.transfer.exports.RuleExportService;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * @Description: 独立的规则列表插件
 */
public class EmrRuleListPlugin extends AbstractEmrIndependenceRuleListPlugin {

    /**
     * 独立规则隐藏列
     */
    private static final Set<String> HIDE_FIELDS = Sets.newHashSet("rulecategory.name", "entryentity.seq",
            "segment_number", "segment_name", "segment_ownermodel.name", "segment_isenable", "segment_scopeshow",
            "segment_expressionshow","segment_comment");
    /**
     * Used by doExport to record failures before the error tip is shown.
     */
    public static final Log LOG = LogFactory.getLog(EmrRuleListPlugin.class);

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Super runs first; the checks below only ever set cancel to true, so they never undo a
        // cancellation made by the base class.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // An export with nothing selected is cancelled here, so itemClick does not reach doExport
        // in that case.
        if ("bar_export".equals(itemKey) && selectedRules().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要导出的规则。", "EmrRuleListPlugin_49", "epm-emr-formplugin", new Object[0]));
            evt.setCancel(true);
        }
        // New and import are refused on three fixed category nodes. The String id is turned into a
        // Long so it can be compared with the Long constants. The first two branches return so
        // that only one tip is shown.
        if ("bar_new".equals(itemKey) || "bar_import".equals(itemKey)) {
            if (EmrRuleConstant.CATEGORY_SYSTEM_CUSTOM_NODE.equals(LongUtil.toLong(getSelectCategoryId()))) {
                getView().showTipNotification(ResManager.loadKDString("暂不支持在自定义规则分类节点下新增业务规则。", "EmrRuleListPlugin_36", "epm-emr-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (EmrRuleConstant.CATEGORY_SYSTEM_NODE.equals(LongUtil.toLong(getSelectCategoryId()))) {
                getView().showTipNotification(ResManager.loadKDString("暂不支持在系统预置分类节点下新增业务规则。", "EmrRuleListPlugin_37", "epm-emr-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (EmrRuleConstant.CATEGORY_CUSTOM_NODE.equals(LongUtil.toLong(getSelectCategoryId()))) {
                getView().showTipNotification(ResManager.loadKDString("暂不支持在自定义分类节点下新增业务规则。", "EmrRuleListPlugin_35", "epm-emr-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @NotNull
    @Override
    protected Set<String> getHideFields() {
        // The same static set is returned to every instance, so changing it would change the
        // hidden columns of every list.
        return HIDE_FIELDS;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Stays null for branches that are not logged, such as the global function dialog and
        // unmatched keys, so only order, export and import reach writeLog.
        IOperationTypeInfo<MultiLangEnumBridge> operationType = null;
        switch (itemKey) {
            case "bar_order":
                FormShowParameter dialog = new FormShowParameter();
                dialog.setFormId("emr_rule_sort");
                dialog.getOpenStyle().setShowType(ShowType.Modal);
                dialog.setCustomParam("modelid", getModel().getValue("model_id"));
                dialog.setCustomParam("domainid", getModel().getValue("domain_id"));
                dialog.setCustomParam("hidedisabled", getModel().getValue("hidedisabled"));
                // The "set_order" callback makes closedCallBack refresh the list when the sort
                // dialog closes, whether or not it returns data.
                dialog.setCloseCallBack(new CloseCallBack(this, "set_order"));
                operationType = new OperationTypeInfo("order", new MultiLangEnumBridge("排序", "EmrRuleListPlugin_26", "epm-emr-formplugin"));
                this.getView().showForm(dialog);
                break;
            case "bar_globalfunction":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("emr_rule_globalfunction");
                showParameter.setCustomParam("model", getModelValue("model_id"));
                showParameter.setCustomParam("domain", getModelValue("domain_id"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);

                // The global function form opens in edit mode when a GLOBAL_FUNCTION rule already
                // exists for this model and domain, otherwise in add-new mode.
                QFilter filter = new QFilter("model", "=", getModelValue("model_id"))
                        .and("domain", "=", getModelValue("domain_id"))
                        .and("ruleType", "=", RuleTypeEnum.GLOBAL_FUNCTION.getValue());

                if (QueryServiceHelper.exists("emr_rule_entity", filter.toArray())) {
                    showParameter.setStatus(OperationStatus.EDIT);
                } else {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                }
                this.getView().showForm(showParameter);
                break;
            case "bar_export":
                // doExport catches its own exceptions and returns early on empty input, so the
                // export is logged even when no file is produced.
                doExport();
                operationType = new OperationTypeInfo("export", new MultiLangEnumBridge("导出", "EmrRuleListPlugin_47", "epm-emr-formplugin"));
                break;
            case "bar_import":
                // Import only opens a dialog, so this log entry is written when the dialog opens,
                // not when the import finishes.
                doImport();
                operationType = new OperationTypeInfo("import", new MultiLangEnumBridge("导入", "EmrRuleListPlugin_48", "epm-emr-formplugin"));
                break;
            default:
                break;
        }
        if (operationType != null) {
            writeLog(operationType, null);
        }
    }

    /**
     * Serialises the selected rules with RuleExportService and writes the UTF-8 bytes to the temp
     * file cache. It then registers the URL for this model and app and sends the client a download
     * action. Any exception is logged and shown as an error tip instead of being thrown.
     */
    private void doExport() {
        List<Long> selectedIds = selectedRules();
        if (selectedIds.isEmpty()) {
            return;
        }
        try {
            RuleExportService exportService = new RuleExportService();
            // The ids are copied into a HashSet, so a rule selected twice is exported once.
            String exportData = exportService.export(new HashSet<>(selectedIds));

            // An empty export string stops here, before any file is cached.
            if (StringUtils.isEmpty(exportData)) {
                getView().showTipNotification(ResManager.loadKDString("导出数据为空。", "EmrRuleListPlugin_45", "epm-emr-formplugin"));
                return;
            }

            // The current time in milliseconds fills the %d, so a value of 1234 gives a name
            // ending in "-1234.dts". Repeated exports therefore get different names.
            String fileName = String.format(
                    ResManager.loadKDString("管报自定义规则导出文件-%d.dts", "EmrRuleListPlugin_43", "epm-emr-formplugin"),
                    System.currentTimeMillis()
            );
            byte[] bytes = exportData.getBytes(java.nio.charset.StandardCharsets.UTF_8);

            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The 3600 passed here is the expiry given to the cached file.
            String fileUrl = tempFileCache.saveAsUrl(fileName, bytes, 3600);

            long modelId = this.getModelId();
            // The URL is registered with the model id, app id and list form id before the client
            // is told to download it.
            DownFileUtil.authorizedDownLoadFileUrl(fileUrl, modelId, this.getBizAppId(), "emr_rule_list", "");

            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", fileUrl);

            getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "EmrRuleListPlugin_46", "epm-emr-formplugin"));
        } catch (Exception e) {
            LOG.error("导出失败", e);
            // The exception message fills the %s in the localised text.
            getView().showErrorNotification(ResManager.loadKDString("导出失败：%s", "EmrRuleListPlugin_44", "epm-emr-formplugin", e.getMessage()));
        }
    }

    /**
     * Gives the import dialog the model, domain and selected category. Its callback id matches the
     * toolbar key, and closedCallBack refreshes the list only when the dialog returns data.
     */
    private void doImport() {
        FormShowParameter importParam = new FormShowParameter();
        importParam.setFormId("emr_rule_import");
        importParam.getOpenStyle().setShowType(ShowType.Modal);
        importParam.setCustomParam("modelId", this.getModelId());
        importParam.setCustomParam("domainId", getModel().getValue("domain_id"));
        importParam.setCustomParam("categoryId", getSelectCategoryId());
        importParam.setCloseCallBack(new CloseCallBack(this, "bar_import"));
        this.getView().showForm(importParam);
    }

    @Override
    protected QFilter[] getCategoryFilter() {
        QFilter qFilter = new QFilter("model", "=", getModelId())
                .and("domain", "=", getModel().getValue("domain_id"));
        // When the rule type being moved is CONFIG_CAL, only categories under the system calc
        // branch qualify. The % between segments allows any depth, e.g.
        // "systemCustomRule!systemRoot!a!systemCalc!b".
        if (RuleTypeEnum.CONFIG_CAL.getValue().equals(getMoveRuleType())) {
            qFilter.and("longnumber", "like", "systemCustomRule!systemRoot!%systemCalc!%");
            return new QFilter[]{qFilter};
        }

        // Other rule types may go to any category under the custom root or the system root.
        QFilter scriptQfilter = new QFilter("longnumber", "like", "systemCustomRule!customRoot!%")
                .or("longnumber", "like", "systemCustomRule!systemRoot!%");
        // Categories whose number is in RULE_PRESET_CATEGORY are also matched through the trailing
        // or.
        qFilter.and(scriptQfilter).or("number", "in", EmrRuleConstant.RULE_PRESET_CATEGORY);

        return new QFilter[]{qFilter};
    }

    @Override
    protected void barNewItemClick() {
        // On the calc node, or on any category whose long number contains "!systemCalc!", the user
        // first picks a rule type in emr_rule_create_pop. The choice comes back through
        // "rule_type" in closedCallBack. Every other node opens a script editor at once.
        Map<String, Object> focusNode = this.getFocusCategoryNode();
        Object treeNodeId = focusNode.get("id");
        if (isAbleToCreateConfig(LongUtil.toLong(treeNodeId))) {
            // 计算节点支持脚本或配置
            FormShowParameter ruleTypeForm = new FormShowParameter();//新增
            ruleTypeForm.getOpenStyle().setShowType(ShowType.Modal);
            ruleTypeForm.setCloseCallBack(new CloseCallBack(this, "rule_type"));
            ruleTypeForm.setFormId("emr_rule_create_pop");
            this.getView().showForm(ruleTypeForm);
        } else {
            // The editor is flagged with the string "true" only when the focused node is the PC
            // calc node.
            boolean isPcCalc =
                    EmrRuleConstant.CATEGORY_PCCALC_NODE.toString().equals(treeNodeId);
            // 其他节点只支持脚本
            FormShowParameter formShowParameter = initFormShowParameter(RuleTypeEnum.SCRIPT.getValue());
            // The category name and id come from the focused tree node, so the new rule is created
            // under that node.
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCustomParam("categoryName", focusNode.get("text"));
            formShowParameter.setCustomParam("categoryId", treeNodeId);
            formShowParameter.setCustomParam("rulesource", RuleStatusEnum.RuleSourceTypeEnum.MANUAL.getValue());
            if (isPcCalc){
                formShowParameter.setCustomParam("isPcCalc", "true");
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bar_new"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    protected List<String> getRuleTypes() {
        // Both script rules and config-calc rules are listed.
        return Arrays.asList(RuleTypeEnum.SCRIPT.getValue(), RuleTypeEnum.CONFIG_CAL.getValue());
    }

    /**
     * 新增规则时，检查是否是在计算规则类型节点下
     *
     */
    private boolean isAbleToCreateConfig(long treeNodeId) {
        // The fixed calc node id needs no query. Any other id is looked up and accepted only if
        // its long number contains "!systemCalc!".
        return EmrRuleConstant.CATEGORY_CALC_NODE.equals(treeNodeId)
                || QueryServiceHelper.exists("emr_rule_category",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(treeNodeId))
                        .and("longnumber", "ftlike", "!systemCalc!")});
    }

    @Override
    protected Map<String, Object> getFocusCategoryNode() {
        TreeView treeView = this.getView().getControl("treeviewap");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // When nothing has focus, clicking systemCalc under systemRoot sets a focus, and the state
        // is then read again.
        if (Objects.isNull(focusNode)) {
            treeView.treeNodeClick("systemRoot", "systemCalc");
        }
        return treeView.getTreeState().getFocusNode();
    }

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        DynamicTreeContext context = new DynamicTreeContext("emr_rule_category");
        Map<String, Object> focusNode = this.getFocusCategoryNode();
        // When no focused id is available, the tree falls back to a fixed id.
        context.setFocusTreeId(focusNode != null && focusNode.get("id") != null ? focusNode.get("id").toString() : "2005063722162241536");
        // 包含本模型和预置模型
        QFilter qFilter = new QFilter("model", "in", Arrays.asList(0L, getModel().getValue("model_id")))
                .and("domain", "in", Arrays.asList(0L, getModel().getValue("domain_id")));
        // 包含自定义分类和系统预置分类
        qFilter.and("longnumber", "like", "systemCustomRule%");
        context.setqFilters(qFilter.toArray());
        // Nodes are ordered by sequence, and ties are broken by creation time.
        context.setOrderby("sequence,createtime");
        return context;
    }
    /**
     * @param formShowParameter 需要携带的参数
     * @param rule              当前打开的规则
     * @description: 打开规则前设置参数
     */
    @Override
    protected void beforeBillListHyperLinkClickShowForm(FormShowParameter formShowParameter, DynamicObject rule) {
        super.beforeBillListHyperLinkClickShowForm(formShowParameter, rule);
        // A rule in the independent PC calc category opens with isPcCalc "true", as a new rule on
        // the PC calc node does.
        if (EmrRuleConstant.INDEPENDENT_CATEGORY_PCCALC_NODE.equals(rule.getLong("rulecategory.id"))) {
            formShowParameter.setCustomParam("isPcCalc", "true");
        }
    }

    /**
     * @param logics 公式逻辑
     * @description: 获取规则逻辑状态
     */
    @Override
    protected Object getSegmentStatus(DynamicObjectCollection logics) {
        // allMatch is true on an empty collection, so a rule with no logic rows reports Submited.
        // A single row with any other status gives SaveUnSubmit.
        boolean isSubmit = logics.stream().allMatch(l -> RuleStatusEnum.RuleLogicStatusEnum.Submited.getValue().equals(l.getString("segment_status")));
        return isSubmit ? RuleStatusEnum.RuleLogicStatusEnum.Submited.getValue() : RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit.getValue();
    }

    @Override
    protected boolean isPresetCategory() {
        // The selected id is parsed from its String form; a non-numeric id makes Long.parseLong
        // throw NumberFormatException.
        long selectCategoryId = Long.parseLong(this.getSelectCategoryId());
        return EmrRuleConstant.ALL_PRESET_RULE_CATEGORY_ID.contains(selectCategoryId);
    }

    @Override
    protected RuleTypeEnum getRuleTypeEnum() {
        return RuleTypeEnum.SCRIPT;
    }

    @Override
    protected Long getDefaultCategoryId() {
        return EmrRuleConstant.CATEGORY_CALC_NODE;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The checks below are independent ifs, so each action id is tested after the base class
        // has handled the event.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("set_order".equals(actionId)) {
            this.refresh();
        }
        //导入后刷新列表
        if ("bar_import".equals(actionId) && (event.getReturnData() != null)) {
            this.refresh();
        }
        // The returned data is the chosen rule type. The editor opens in add-new mode for the
        // focused category, with the same "bar_new" callback as the direct script path.
        if ("rule_type".equals(actionId) && event.getReturnData() != null) {
            Map<String, Object> focusNode = this.getFocusCategoryNode();
            String ruleType = event.getReturnData().toString();
            FormShowParameter formShowParameter = initFormShowParameter(ruleType);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCustomParam("categoryName", focusNode.get("text"));
            formShowParameter.setCustomParam("categoryId", focusNode.get("id"));
            formShowParameter.setCustomParam("rulesource", RuleStatusEnum.RuleSourceTypeEnum.MANUAL.getValue());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bar_new"));
            this.getView().showForm(formShowParameter);
        }
    }
}
