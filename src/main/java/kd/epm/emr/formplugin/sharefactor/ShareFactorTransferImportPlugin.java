/*
 * Runs a share-factor import dialog. When the form opens, the target modelId and domainId are
 * copied into the page cache. On OK, the first attachment's URL is read into text through
 * ImportUtil and passed to ShareFactorImportService.importFactors with the cached ids. The outcome
 * is shown to the user, the comma-joined numbers of imported factors are returned to the parent,
 * and the dialog closes only when every factor succeeded. Business exceptions appear as tips; any
 * other exception appears as an error notification.
 */
package kd.epm.emr.formplugin.sharefactor;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.transfer.imports.ShareFactorImportService;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.emr.common.model.transfer.ShareFactorImportResult;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ImportUtil;

public class ShareFactorTransferImportPlugin extends AbstractFormPlugin {
    
    private static final Log LOG = LogFactory.getLog(ShareFactorTransferImportPlugin.class);
    
    /** 确定按钮 */
    private static final String BTN_OK = "btnok";
    
    /** 附件面板 */
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }
    
    /**
     * The page cache holds strings, so the ids are stored with toString for doImport to read on a
     * later click; a missing parameter is not stored.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取传入的参数
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        Object domainId = this.getView().getFormShowParameter().getCustomParam("domainId");
        if (modelId != null) {
            this.getPageCache().put("modelId", modelId.toString());
        }
        if (domainId != null) {
            this.getPageCache().put("domainId", domainId.toString());
        }
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            doImport();
        }
    }
    
    /**
     * 执行导入操作
     */
    private void doImport() {
        // 获取附件
        AttachmentPanel attachPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
        // A missing panel and an empty attachment list both show the same upload prompt and stop
        // the import.
        if (attachPanel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "ShareFactorTransferImportPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }
        
        List<Map<String, Object>> attachData = attachPanel.getAttachmentData();
        if (attachData == null || attachData.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "ShareFactorTransferImportPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }
        
        try {
            // 获取文件URL
            String fileUrl = (String) attachData.get(0).get("url");
            if (StringUtils.isEmpty(fileUrl)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "ShareFactorTransferImportPlugin_1", "epm-emr-formplugin", new Object[0]));
                return;
            }
            
            // 读取文件内容
            String fileData = readFileContent(fileUrl);
            // readFileContent returns "" when ImportUtil gives back nothing, so this check covers
            // that case as well as an empty file.
            if (StringUtils.isEmpty(fileData)) {
                this.getView().showTipNotification(ResManager.loadKDString("导入文件内容为空。", "ShareFactorTransferImportPlugin_2", "epm-emr-formplugin", new Object[0]));
                return;
            }
            
            // 获取参数
            long targetModelId = LongUtil.toLong(this.getPageCache().get("modelId"));
            long targetDomainId = LongUtil.toLong(this.getPageCache().get("domainId"));

            // 执行导入
            ShareFactorImportService importService = new ShareFactorImportService();
            // The returned result drives both the message shown and the data handed to the parent.
            ShareFactorImportResult importResult = importService.importFactors(fileData, targetModelId, targetDomainId);
            
            // 显示导入结果
            showImportResult(importResult);

            // 获取导入成功的分摊因子编码
            String successNumbers = importResult.getSuccessDetails().stream()
                    .map(ShareFactorImportResult.ShareFactorImportDetail::getNumber)
                    .collect(Collectors.joining(","));
            // 返回数据给父页面
            this.getView().returnDataToParent(successNumbers);
            // 全部成功时关闭弹窗，否则保留弹窗以便查看失败原因
            if (importResult.isAllSuccess()) {
                // The parent has already received the successful numbers joined by commas, e.g.
                // "F01,F02", or "" when none succeeded, so it gets data even after a partial
                // failure.
                this.getView().close();
            }
            
        } catch (KDBizException e) {
            // A business exception shows its own message as a tip; both catch paths log the stack
            // trace.
            LOG.error("分摊因子导入失败", e);
            this.getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            LOG.error("分摊因子导入失败", e);
            // Any other exception is shown as an error, with its message placed inside the
            // localized "导入失败：%s" template.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败：%s", "ShareFactorTransferImportPlugin_3", "epm-emr-formplugin", new Object[0]), e.getMessage()));
        }
    }
    
    /**
     * 显示导入结果
     * @param result 导入结果
     */
    private void showImportResult(ShareFactorImportResult result) {
        // With everything imported, a notification gives the success count; otherwise a message
        // box shows a title chosen by outcome plus one line per failure.
        if (result.isAllSuccess()) {
            // 全部成功
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("导入成功，共导入 %d 条分摊因子。", "ShareFactorTransferImportPlugin_4", "epm-emr-formplugin", new Object[0]), result.getSuccessCount()));
        } else {
            // 部分成功或全部失败，显示详细结果
            String title;
            // A total failure reports only the fail count; a mixed result reports both counts
            // through the positional %1$s and %2$s.
            if (result.isAllFail()) {
                title = String.format(ResManager.loadKDString("导入失败，共 %d 条因子均未导入成功。", "ShareFactorTransferImportPlugin_5", "epm-emr-formplugin", new Object[0]), result.getFailCount());
            } else {
                title = String.format(ResManager.loadKDString("导入完成：成功 %1$s 条，失败 %2$s 条。", "ShareFactorTransferImportPlugin_6", "epm-emr-formplugin", new Object[0]), result.getSuccessCount(), result.getFailCount()
                );
            }

            StringBuilder detail = new StringBuilder();
            for (ShareFactorImportResult.ShareFactorImportDetail item : result.getFailDetails()) {
                // Each failure line reads number_name：reason, e.g. "F01_Cost：reason text",
                // followed by a newline.
                detail.append(String.format("%s_%s：%s",item.getNumber(), item.getName(), item.getReason()));
                detail.append("\n");
            }

            this.getView().showMessage(title, detail.toString(), MessageTypes.Commit);
        }
    }
    
    /**
     * 读取文件内容
     * @param fileUrl 文件URL
     * @return 文件内容
     */
    private String readFileContent(String fileUrl) {
        // Only the first string ImportUtil returns for the single URL is used; when the list has
        // nothing, "" goes back for the caller's empty check.
        List<String> importString = ImportUtil.getImportString(Collections.singletonList(fileUrl));
        if (CollectionUtils.isNotEmpty(importString)) {
            return importString.get(0);
        }
        return "";
    }
    
}
