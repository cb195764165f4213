/*
 * Backs the share-rule list with export, import and category-tree behaviour. For export,
 * beforeItemClick blocks the toolbar action when nothing is selected, and doExport builds the
 * content and offers it as a .dts download. For import, doImport opens a modal dialog tagged
 * "bar_import", and closedCallBack uses that tag to show the returned result, log it and refresh.
 * The category filter and the tree context keep categories to share-allocation long numbers. A
 * page-cache key can set which tree node gets focus, and it is read and removed on each tree
 * build.
 */
package kd.epm.emr.formplugin.rules;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.rules.transfer.exports.ShareRuleExportService;
import kd.epm.emr.business.rules.transfer.imports.ShareRuleImportResult;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 分摊规则 list
 *
 */
public class EmrShareRuleListPlugin extends AbstractEmrIndependenceRuleListPlugin {
    private static final Log LOG = LogFactory.getLog(EmrShareRuleListPlugin.class);

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Export is cancelled here when no rule is selected, so doExport normally runs with a
        // selection; its own empty check is a second guard.
        if ("bar_export".equals(itemKey) && CollectionUtils.isEmpty(selectedRules())) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要导出的规则。","EmrShareRuleListPlugin_31", "epm-emr-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only these two keys do anything here; super.itemClick has already run for every key.
        switch (itemKey) {
            case "bar_export":
                doExport();
                break;
            case "bar_import":
                doImport();
                break;
            default:
                break;
        }
    }

    /**
     * 执行导出操作
     */
    private void doExport() {
        List<Long> selectedIds = selectedRules();
        if (CollectionUtils.isEmpty(selectedIds)) {
            return;
        }

        try {
            ShareRuleExportService exportService = new ShareRuleExportService();
            // The ids pass through a HashSet, so a duplicate id is exported once. An empty result
            // stops with a tip and produces no file or log entry.
            String exportData = exportService.export(new HashSet<>(selectedIds));
            
            if (StringUtils.isEmpty(exportData)) {
                getView().showTipNotification(ResManager.loadKDString("导出数据为空。","EmrShareRuleListPlugin_32", "epm-emr-formplugin", new Object[0]));
                return;
            }

            // 生成文件名：单个时为 number_时间戳.dts，多个时为 sharerule_export_时间戳.dts
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String fileName;
            // The size check counts ids, but the name comes from the first selected row, so one
            // rule numbered RULE001 gives RULE001_ plus the 14-digit timestamp plus .dts.
            if (selectedIds.size() == 1) {
                // 单个导出，获取选中规则的编码
                String ruleNumber = this.getBillList().getSelectedRows().get(0).getNumber();
                fileName = ruleNumber + "_" + timestamp + ".dts";
            } else {
                // 多个导出，使用 sharerule_export_时间戳
                fileName = "sharerule_export_" + timestamp + ".dts";
            }
            // The content is stored as UTF-8 in the temporary file cache with 3600 passed as its
            // lifetime. The URL that comes back is authorised for this model and app before the
            // client is told to download it.
            byte[] bytes = exportData.getBytes(StandardCharsets.UTF_8);
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

            String fileUrl = tempFileCache.saveAsUrl(fileName, bytes, 3600);
            long modelId = getModelId();
            DownFileUtil.authorizedDownLoadFileUrl(fileUrl, modelId, this.getBizAppId(), "emr_sharerule_list", "5OOXOOGT13R8");

            // 添加客户端下载动作
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.addAction("download", fileUrl);
            getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "EmrShareRuleListPlugin_33", "epm-emr-formplugin", new Object[0]));
            
            // 写日志
            String exportNumbers = getSelectedRuleNumbers();
            this.writeLog((IOperationTypeInfo) OperationTypeEnum.EXPORT, OperationMsgUtil.getExportSucWithNumber(exportNumbers));
        } catch (Exception e) {
            LOG.error("分摊规则导出失败", e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败：%s", "EmrShareRuleListPlugin_34", "epm-emr-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 执行导入操作
     */
    private void doImport() {
        FormShowParameter importParam = new FormShowParameter();
        importParam.setFormId("emr_import_sharerule");
        importParam.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog gets the model, the domain and the selected category as custom parameters.
        importParam.setCustomParam("modelId", this.getModelId());
        importParam.setCustomParam("domainId",  this.getModel().getValue("domain_id"));
        importParam.setCustomParam("categoryId", getSelectCategoryId());

        // 设置回调
        importParam.setCloseCallBack(new CloseCallBack(this, "bar_import"));
        getView().showForm(importParam);
    }

    /**
     * 获取选中规则的编码，用逗号分隔
     * @return 编码列表，如 "RULE001,RULE002,RULE003"
     */
    private String getSelectedRuleNumbers() {
        StringBuilder numbers = new StringBuilder();
        for (ListSelectedRow row : this.getBillList().getSelectedRows()) {
            // A comma goes only between numbers, so one row gives "RULE001", and no selection
            // gives an empty string.
            if (numbers.length() > 0) {
                numbers.append(",");
            }
            numbers.append(row.getNumber());
        }
        return numbers.toString();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("bar_import".equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            // Only a ShareRuleImportResult is shown and logged. Any other return value, such as
            // none, goes straight to the refresh.
            if (returnData instanceof ShareRuleImportResult) {
                ShareRuleImportResult result = (ShareRuleImportResult) returnData;
                showImportResult(result);
                
                // 导入成功后写日志
                if (StringUtils.isNotEmpty(result.getSuccessNumbers())) {
                    this.writeLog((IOperationTypeInfo) OperationTypeEnum.IMPORT, OperationMsgUtil.getImportSucWithNumber(result.getSuccessNumbers()));
                }
            }
            // 刷新列表数据
            refresh();
        }
    }

    /**
     * 展示导入结果
     */
    private void showImportResult(ShareRuleImportResult result) {
        // With no failures, the notice reports the added and updated counts separately.
        if (!result.hasFailure()) {
            // 全部成功
            String msg = ResManager.loadKDString("导入成功，共新增 %1$s 条分成分摊规则，更新 %2$s 条分成分摊规则。", "EmrShareRuleListPlugin_35", "epm-emr-formplugin", new Object[]{result.getAddCount(), result.getUpdateCount()});
            getView().showSuccessNotification(msg);
        } else {
            // 部分失败：使用 MessageTypes.Commit 样式
            int totalSuccess = result.getAddCount() + result.getUpdateCount();
            int failCount = result.getFailedMessages().size();
            
            // 标题：成功导入N条，失败M条
            String title = ResManager.loadKDString("成功导入%1$s条，失败%2$s条。", "EmrShareRuleListPlugin_36", "epm-emr-formplugin", new Object[]{totalSuccess, failCount});
            
            // 内容：所有失败信息
            String detail = String.join("\n", result.getFailedMessages());
            
            getView().showMessage(title, detail, MessageTypes.Commit);
        }
    }

    @Override
    protected QFilter[] getCategoryFilter() {
        // Categories are limited to the current model and domain, and to long numbers starting
        // with "systemShareAllocate!". So the category whose long number is exactly
        // "systemShareAllocate" does not match here, although the tree filter below includes it.
        QFilter qFilter = new QFilter("model", "=", getModelId())
                .and("domain", "=", getModel().getValue("domain_id"));
        qFilter.and("longnumber", "like", "systemShareAllocate!%");
        return new QFilter[]{qFilter};
    }

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        DynamicTreeContext context = new DynamicTreeContext("emr_rule_category");
        // 设置聚焦树节点
        String newCategoryId = getPageCache().get("cache_focuscategoryid");
        String focusTreeId;
        // The focus node is chosen in order: the cached category id, then the id of the focus
        // category node, then the preset share node.
        if (StringUtils.isNotEmpty(newCategoryId)) {
            focusTreeId = newCategoryId;
        } else {
            Map<String, Object> focusNode = this.getFocusCategoryNode();
            if (focusNode != null && focusNode.get("id") != null) {
                focusTreeId = focusNode.get("id").toString();
            } else{
                focusTreeId = EmrRuleConstant.INDEPENDENT_CATEGORY_SHARE_NODE + "";
            }
        }
        context.setFocusTreeId(focusTreeId);
        // 焦点使用完清除缓存
        getPageCache().remove("cache_focuscategoryid");
        // Model and domain value 0 are accepted next to the current ones, so rows stored with 0
        // appear in the tree. Nodes are sorted by sequence, then by creation time.
        QFilter qFilter = new QFilter("model", "in", Arrays.asList(new Object[]{0L, getModel().getValue("model_id")}))
                .and(new QFilter("domain", "in", Arrays.asList(new Object[]{0L, getModel().getValue("domain_id")})));
        qFilter.and(new QFilter("longnumber", "like", "systemShareAllocate%"));
        context.setqFilters(qFilter.toArray());
        context.setOrderby("sequence,createtime");
        return context;
    }

    @Override
    protected boolean isPresetCategory() {
        // getSelectCategoryId must return a numeric string; anything else makes parseLong throw
        // NumberFormatException.
        long selectCategoryId = Long.parseLong(getSelectCategoryId());
        return selectCategoryId == EmrRuleConstant.INDEPENDENT_CATEGORY_SHARE_NODE;
    }

    @Override
    protected RuleTypeEnum getRuleTypeEnum() {
        return RuleTypeEnum.CONFIG_SHARE;
    }


    @Override
    protected Long getDefaultCategoryId(){
        // This is the same constant that isPresetCategory compares against, so the default
        // category always counts as preset.
        return EmrRuleConstant.INDEPENDENT_CATEGORY_SHARE_NODE;
    }

}
