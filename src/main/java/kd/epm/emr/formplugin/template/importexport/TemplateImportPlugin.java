/*
 * Runs the report-template import dialog: it records uploaded files, starts a background job when
 * the user confirms, and reports that job's outcome. Each upload adds URL-to-name pairs to a map
 * kept in the page cache, which getFileUrl2NameMap reloads. The OK click checks that files exist,
 * then opens the real-time job form, which runs TemplateFileImportTask. When that form closes
 * under the callback id, handleImportClose reads the job's error text and either logs success or
 * shows a per-line error list and logs the failure.
 */
package kd.epm.emr.formplugin.template.importexport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.report.helper.ShowOperationMsgHelper;
import kd.epm.emr.common.report.model.EMROperationResult;
import kd.epm.emr.common.template.importexport.TemplateImportExportConstant;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

/**
 * 模板导入
 */
public class TemplateImportPlugin extends BaseImportBasePlugin implements TemplateImportExportConstant {

    /**
     * 是否同步导入
     * @return
     */
    protected boolean isImportBySync() {
        return true;
    }

    /**
     * Builds one url/name map per uploaded file for the task; a name is null if upload never
     * recorded that URL, and modelId must be a Long or the cast throws.
     */
    protected RealTimeJobBuilder getRealTimeJobBuilder() {
        Long modelId = (Long) getFormCustomParam("modelId");
        List<String> urls = getUrls();
        List<Map<String, String>> fileInfoList = new ArrayList<>(urls.size());
        for (String url : urls) {
            Map<String, String> fileInfo = new HashMap<>(2);
            fileInfo.put("url", url);
            fileInfo.put("name", getFileUrl2NameMap().get(url));
            fileInfoList.add(fileInfo);
        }
        return new RealTimeJobBuilder().setShowClose(true)
                .setJobTitle(ResManager.loadKDString("模板导入中，请勿关闭页面。", "TemplateImportPlugin_1", "epm-emr-formplugin", new Object[0]))
                .setTaskClassName(TemplateFileImportTask.class.getName())
                .addCustomParams("importFileUrls", fileInfoList)
                .addCustomParams("modelId", modelId)
                .addCustomParams("catalogId", getFormCustomParam("catalogId"));
    }

    @Override
    public void click(EventObject evt) {
        // The event source is assumed to be a Control, so the key can be read from it.
        String key = ((Control) evt.getSource()).getKey();
        // 确定导入
        if ("btnok".equals(key)) {
            // getUrls may throw; its message is shown as a tip and no job is started.
            List<String> urls;
            try {
                // 获取上传文件路径
                urls = getUrls();
            } catch (Exception e) {
                getView().showTipNotification(e.getMessage());
                return;
            }
            // A confirm with no uploaded files stops here with a prompt instead of opening an
            // empty job.
            if (CollectionUtils.isEmpty(urls)) {
                // 请先上传导入文件
                getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。",
                        "TemplateImportPlugin_2", "epm-emr-formplugin", new Object[0]));
                return;
            }
            // 开始导入任务
            getRealTimeJobBuilder().showForm(this, new CloseCallBack(this, "callback_tpl_import"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // super runs first so the base plugin still sees every callback; only this plugin's import
        // id is handled below.
        super.closedCallBack(closedCallBackEvent);
        // 导入回调
        if ("callback_tpl_import".equals(closedCallBackEvent.getActionId())) {
            handleImportClose(closedCallBackEvent);
        }
    }

    private void handleImportClose(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // A finished job sets "taskend" to the string "true"; a null return or any other value
        // falls to the still-running tip at the end.
        if (returnData != null && Objects.equals(returnData.get("taskend"), "true")) {
            Map<String, Object> resultData = (Map<String, Object>) RealTimeJobBuilder.getResultData(returnData);
            Collection<String> fileNames = getFileUrl2NameMap().values();
            String errorMsg;
            // Because of short-circuiting, errorMsg is assigned only when resultData is non-null,
            // and it is always non-blank once past this test. A null result, a missing "error" key
            // or blank text all count as success.
            if (resultData == null || (errorMsg = (String) resultData.get("error")) == null || StringUtils.isBlank(errorMsg)) {
                // 无错误信息，导入成功
                if (getView().getParentView() != null) {
                    // 显示导入成功消息
                    getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                            "TemplateImportPlugin_4", "epm-emr-formplugin", new Object[0]));
                    // 记录导入日志
                    String opDescription = ResManager.loadKDString("%s导入成功",
                            "TemplateImportPlugin_5", "epm-emr-formplugin", new Object[]{fileNames});
                    // The success log and notice are written only when a parent view exists, but
                    // the dialog closes either way.
                    OperationLogUtil.writeLog(getView().getEntityId(), OperationTypeEnum.IMPORT,
                            new MultiLangEnumBridge(opDescription, "TemplateImportPlugin_5", "epm-emr-formplugin"));
                }
                getView().close();
                return;
            }

            // 错误消息非空，展示报表错误信息
            int total = 0;
            // The total is the number of uploaded files, not the number of lines in the error
            // text.
            List<String> urls = getUrls();
            if (urls != null) {
                total = urls.size();
            }

            EMROperationResult operationResult = new EMROperationResult();
            operationResult.setBillCount(total);

            // Each non-blank line becomes one error entry and one failure. For example, 3 files
            // with error "a\n\n b" gives lines "a", "" and " b", so 2 failures and 1 success.
            String[] errorLines = errorMsg.split("\n");
            int errorCount = 0;
            for (String line : errorLines) {
                String trimLine = line.trim();
                if (!trimLine.isEmpty()) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setPkValue(trimLine);
                    errorInfo.setTitle(ResManager.loadKDString("报表模板导入", "TemplateImportPlugin_6", "epm-emr-formplugin", new Object[0]));
                    errorInfo.setMessage(trimLine);
                    errorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(errorInfo);
                    errorCount++;
                }
            }
            // 展示结果消息
            int successFileCount = Math.max(0, total - errorCount);
            String message = ResManager.loadKDString("共%1$s个json文件，导入成功%2$s个，失败%3$s个，失败原因如下",
                    "TemplateImportPlugin_7", "epm-emr-formplugin", new Object[]{total, successFileCount, errorCount});
            // The result is shown on the parent view when there is one, so it stays visible after
            // this dialog closes.
            IFormView opResultParentView = getView().getParentView() != null ? getView().getParentView() : getView();
            ShowOperationMsgHelper.showOperationResultMulti(operationResult,
                    ResManager.loadKDString("报表模板导入","TemplateImportPlugin_6", "epm-emr-formplugin", new Object[0]),
                    opResultParentView, message, errorCount, errorCount);

            // 记录导入日志
            String opDescription = String.format("%s:%s", message, errorMsg);
            OperationLogUtil.writeFailLog(getView().getEntityId(), OperationTypeEnum.IMPORT,
                    new MultiLangEnumBridge(opDescription, "ReportRecordsPlugin_5", "epm-epbs-formplugin"));
            getView().close();
        } else {
            // 导入中
            getView().showTipNotification(ResManager.loadKDString("数据导入中，请稍后查看。", "TemplateImportPlugin_3", "epm-emr-formplugin", new Object[0]));
        }
    }


    /**
     * 文件上传
     * @param evt  当前事件
     */
    @Override
    public void upload(UploadEvent evt) {
        // super.upload runs first, then each entry of evt.getUrls is read as a map with "url" and
        // "name" keys.
        super.upload(evt);
        Map<String, String> fileUrl2NameMap = getFileUrl2NameMap();
        for (Object urlObj : evt.getUrls()) {
            Map<String, Object> urlMap = (Map)urlObj;
            // A URL uploaded again overwrites its earlier name.
            fileUrl2NameMap.put((String)urlMap.get("url"), (String)urlMap.get("name"));
        }
        // The whole map is written back to the page cache so a later call on a fresh field reloads
        // every upload so far.
        getPageCache().put("fileUrl2NameMap", SerializationUtils.toJsonString(fileUrl2NameMap));
    }

    /**
     * Per-instance copy of the cached map; null means it has not been loaded from the page cache
     * yet.
     */
    private Map<String, String> fileUrl2NameMap = null;
    public Map<String, String> getFileUrl2NameMap() {
        // Loads once per instance: it is parsed from the cached JSON if present, else starts
        // empty, and later calls return the same map that upload mutates.
        if (fileUrl2NameMap == null) {
            String str = getPageCache().get("fileUrl2NameMap");
            if (str != null) {
                fileUrl2NameMap = (Map) SerializationUtils.fromJsonString(str, Map.class);
            } else {
                fileUrl2NameMap = new HashMap<>();
            }
        }
        return fileUrl2NameMap;
    }

    /**
     * No Excel handler is supplied; the OK click above starts the job task itself and does not
     * call the base click.
     */
    @Override
    protected ExcelImportHandler getExcelImportHandler() {
        return null;
    }

}
