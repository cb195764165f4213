/*
 * Imports rule tasks from a file uploaded on this form into a target model and domain.
 * afterCreateNewData copies the modelId and domainId show parameters into the page cache, and a
 * click on the OK button runs doImport. doImport takes the first attachment's url, reads its text
 * through readFileContent, settles on an import mode and hands everything to
 * RuleTaskImportService. On success the imported count is shown, "success" is returned to the
 * parent and the form closes; an exception after the attachment checks is logged and its message
 * is shown instead.
 */
package kd.epm.emr.formplugin.rules.transfer;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.transfer.imports.RuleTaskImportService;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ImportUtil;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 规则任务导入插件
 */
public class RuleTaskTransferImportPlugin extends AbstractFormPlugin {
	
	private static final Log log = LogFactory.getLog(RuleTaskTransferImportPlugin.class);
	
	private static final String BTN_OK = "btnok";
	private static final String ATTACHMENT_PANEL = "attachmentpanelap"; // 附件控件
	
	/**
	 * Show-parameter keys copied into the page cache here and read back by the same names in
	 * doImport.
	 */
	private static final String[] CACHE_CUSTOMPARAMS = new String[] { "modelId", "domainId" };
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_OK);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		cacheCustomParam();
	}
	
	/**
	 * 缓存自定义参数
	 */
	private void cacheCustomParam() {
		// A null parameter is not cached at all. Other values are stored with toString because the
		// page cache holds strings, so doImport turns the ids back into numbers with
		// LongUtil.toLong.
		for (String key : CACHE_CUSTOMPARAMS) {
			Object customParam = this.getView().getFormShowParameter().getCustomParam(key);
			if (customParam != null) {
				this.getPageCache().put(key, customParam.toString());
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Only the OK button starts an import; clicks on other controls get just the base
		// handling.
		if (BTN_OK.equals(key)) {
			doImport();
		}
	}
	
	/**
	 * 执行导入
	 */
	private void doImport() {
		AttachmentPanel attachPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
		// Each missing-input case (no panel, no attachment rows, and below a blank url) shows the
		// same upload prompt and returns before the service is called.
		if (attachPanel == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "RuleTaskTransferImportPlugin_1",
					"epm-emr-formplugin", new Object[0]));
			return;
		}
		
		List<Map<String, Object>> attachData = attachPanel.getAttachmentData();
		if (attachData == null || attachData.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "RuleTaskTransferImportPlugin_1",
					"epm-emr-formplugin", new Object[0]));
			return;
		}
		
		try {
			// 获取文件URL
			String fileUrl = (String) attachData.get(0).get("url");
			if (StringUtils.isEmpty(fileUrl)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "RuleTaskTransferImportPlugin_1", "epm-emr-formplugin", new Object[0]));
				return;
			}
			
			// 读取文件内容
			String fileData = readFileContent(fileUrl);
			// This branch also catches the empty string that readFileContent returns when nothing
			// was read, so the service never gets blank input.
			if (StringUtils.isEmpty(fileData)) {
				this.getView().showTipNotification(ResManager.loadKDString("导入文件内容为空。", "RuleTaskTransferImportPlugin_2",
						"epm-emr-formplugin", new Object[0]));
				return;
			}
			
			// 获取参数
			long targetModelId = LongUtil.toLong(this.getPageCache().get("modelId"));
			long targetDomainId = LongUtil.toLong(this.getPageCache().get("domainId"));
			
			// 获取导入模式
	        ImportEnum importMode = null;// 默认新增
	        Object modeValue = this.getModel().getValue("radiogroupfield");
	        if (modeValue != null) {
	            String modeIndex = modeValue.toString();
	            // A non-null radio value equal to the add-and-update index selects
	            // IMPORTTYPE_ADDANDUPADTA, and any other non-null value selects IMPORTTYPE_NEW. As
	            // a result, the importMode show parameter below is consulted only when the radio
	            // field is empty.
	            if (ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(modeIndex)) {
	                importMode = ImportEnum.IMPORTTYPE_ADDANDUPADTA;
	            } else {
	            	importMode = ImportEnum.IMPORTTYPE_NEW;
	            }
	        }
			if (importMode == null) {
				String paramMode = (String) this.getView().getFormShowParameter().getCustomParam("importMode");
				if (StringUtils.isNotEmpty(paramMode)) {
					importMode = ImportEnum.getEnum(paramMode);
				}
			}
			// Final default, used when neither the radio field nor a non-empty importMode
			// parameter has produced a mode.
			if (importMode == null) {
				importMode = ImportEnum.IMPORTTYPE_NEW;
			}

			// 执行导入
			RuleTaskImportService importService = new RuleTaskImportService();
			// count is the number reported by the service and fills the %d placeholder of the
			// success message.
			int count = importService.importTasks(fileData, targetModelId, targetDomainId, importMode);
			
			// 显示成功消息
			this.getView().showMessage(String.format(ResManager.loadKDString("导入成功，共导入 %d 条规则任务。", "RuleTaskTransferImportPlugin_3",
					"epm-emr-formplugin", new Object[0]), count));
			
			// 返回父页面
			this.getView().returnDataToParent("success");
			// returnDataToParent comes before close so that "success" reaches the parent as the
			// form closes. On failure neither call runs and the form stays open.
			this.getView().close();
			
		} catch (Exception e) {
			// Failures from reading the file and from the service both end here. The localized
			// title is shown with the exception message as its detail.
			log.error("规则任务导入失败", e);
			this.getView().showMessage(ResManager.loadKDString("规则任务导入失败", "RuleTaskTransferImportPlugin_4", "epm-emr-formplugin",
					new Object[0]), e.getMessage(), MessageTypes.Default);
		}
	}
	
	/**
	 * 读取文件内容
	 * 
	 * @param fileUrl
	 *            文件URL
	 * @return 文件内容字符串
	 */
	private String readFileContent(String fileUrl) {
		// Wraps the single url in a list for ImportUtil and keeps only the first string returned,
		// falling back to "" when the list is empty.
		List<String> importString = ImportUtil.getImportString(Collections.singletonList(fileUrl));
		if (CollectionUtils.isNotEmpty(importString)) {
		    return importString.get(0);
		}
		return "";
	}
}
