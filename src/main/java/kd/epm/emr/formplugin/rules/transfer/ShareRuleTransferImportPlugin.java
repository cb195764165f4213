/*
 * Imports rules from the first uploaded attachment through ShareRuleImportService. The target
 * model, domain and category are read directly from the form show parameters at click time,
 * without a page cache. The import mode comes only from the radio field. The service's
 * ShareRuleImportResult is returned to the parent page and the form closes. Only exceptions from
 * the service call are caught; they are logged and shown as an error notification while the form
 * stays open.
 */
package kd.epm.emr.formplugin.rules.transfer;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.rules.transfer.imports.ShareRuleImportResult;
import kd.epm.emr.business.rules.transfer.imports.ShareRuleImportService;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ImportUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 分摊规则导入插件
 */
public class ShareRuleTransferImportPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(ShareRuleTransferImportPlugin.class);

    private static final String BTN_OK = "btnok";
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            doImport();
        }
    }

    private void doImport() {
        AttachmentPanel attachPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
        // A missing panel, no attachment rows, or a blank url each show the upload prompt and end
        // the import.
        if (attachPanel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "ShareRuleTransferImportPlugin_1",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }

        List<Map<String, Object>> attachData = attachPanel.getAttachmentData();
        if (attachData == null || attachData.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "ShareRuleTransferImportPlugin_1",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }

        // Only the first attachment's url is used; further files are ignored.
        String fileUrl = (String) attachData.get(0).get("url");
        if (StringUtils.isEmpty(fileUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "ShareRuleTransferImportPlugin_1",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }

        String fileData = readFileContent(fileUrl);
        // readFileContent returns null rather than "" when nothing was read, and that value
        // reaches this check.
        if (StringUtils.isEmpty(fileData)) {
            this.getView().showTipNotification(ResManager.loadKDString("导入文件内容为空。", "ShareRuleTransferImportPlugin_2",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }

        // 获取目标模型信息
        long targetModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        long targetDomainId = (Long) this.getView().getFormShowParameter().getCustomParam("domainId");
        String targetCategoryId = (String) this.getView().getFormShowParameter().getCustomParam("categoryId");

        // Unlike the sibling plugins, this plugin ignores any importMode show parameter and relies
        // on the radio field alone.
        ImportEnum importMode = getImportMode();

        // The try block wraps only the service call; problems in the earlier steps are not caught
        // here.
        try {
            ShareRuleImportService importService = new ShareRuleImportService();
            ShareRuleImportResult result = importService.importRules(fileData, targetModelId, targetDomainId, targetCategoryId, importMode);
            showImportResult(result, importMode);
        } catch (Exception e) {
            LOG.error("分摊规则导入失败", e);
            // Shown as an error notification that carries the exception message. The form is not
            // closed, so the user can retry.
            this.getView().showErrorNotification(
                    ResManager.loadKDString("导入失败：%s", "ShareRuleTransferImportPlugin_3", "epm-emr-formplugin", new Object[]{e.getMessage()}));
        }
    }

    private ImportEnum getImportMode() {
        Object importType = this.getModel().getValue("radiogroupfield");
        // Only the exact value "3" selects IMPORTTYPE_ADDANDUPADTA, while null or any other value,
        // for example "1", gives IMPORTTYPE_NEW.
        if (importType == null || !"3".equals(importType.toString())) {
            return ImportEnum.IMPORTTYPE_NEW;
        }
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA;
    }

    private void showImportResult(ShareRuleImportResult result, ImportEnum importMode) {
        // 返回导入结果给父页面
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 读取文件内容
     *
     * @param fileUrl 文件URL
     * @return 文件内容字符串
     */
    private String readFileContent(String fileUrl) {
        // Wraps the url in a one-element list for ImportUtil and keeps the first string returned.
        List<String> importString = ImportUtil.getImportString(Collections.singletonList(fileUrl));
        if (CollectionUtils.isNotEmpty(importString)) {
            return importString.get(0);
        }
        return null;
    }
}
