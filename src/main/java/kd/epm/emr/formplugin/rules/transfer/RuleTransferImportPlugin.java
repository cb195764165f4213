/*
 * Imports rules from a file uploaded on this form into a target model, domain and category.
 * afterCreateNewData stores the modelId, domainId and categoryId show parameters in the page
 * cache, and the OK button triggers doImport. doImport reads the first attachment through
 * readFileContent, resolves the import mode from the radio field or the importMode parameter, and
 * calls RuleImportService.importRules. The form then reports the count, returns "success" to its
 * parent and closes; any exception after the attachment checks is logged and shown as a message
 * with the form left open.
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
import kd.epm.emr.business.rules.transfer.imports.RuleImportService;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ImportUtil;

/**
 * 规则导入插件
 */
public class RuleTransferImportPlugin extends AbstractFormPlugin {
	
	private static final Log log = LogFactory.getLog(RuleTransferImportPlugin.class);
	
	private static final String BTN_OK = "btnok";
	private static final String ATTACHMENT_PANEL = "attachmentpanelap"; // 附件控件
	
	/**
	 * Keys copied from the show parameters into the page cache; categoryId is included because the
	 * rule service also takes a category.
	 */
	private static final String[] CACHE_CUSTOMPARAMS = new String[] { "modelId", "domainId", "categoryId" };
	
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
		// Null parameters are skipped, and the rest are cached as strings through toString, which
		// is why doImport converts the two ids back with LongUtil.toLong.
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
		// Clicks on any control other than the OK button do nothing beyond the base handling.
		if (BTN_OK.equals(key)) {
			doImport();
		}
	}

	/**
	 * 执行导入
	 */
	private void doImport() {
		AttachmentPanel attachPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
		// A missing panel, no attachment rows, or a blank url each produce the same upload prompt
		// and stop before any import work.
		if (attachPanel == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "RuleTransferImportPlugin_1",
					"epm-emr-formplugin", new Object[0]));
			return;
		}
		
		List<Map<String, Object>> attachData = attachPanel.getAttachmentData();
		if (attachData == null || attachData.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "RuleTransferImportPlugin_1",
					"epm-emr-formplugin", new Object[0]));  
			return;
		}
		
		try {
			// 获取文件URL
			String fileUrl = (String) attachData.get(0).get("url");
			if(StringUtils.isEmpty(fileUrl)){
		        this.getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。","RuleTransferImportPlugin_1", "epm-emr-formplugin", new Object[0]));
				return;
			}
			
			// 读取文件内容
			String fileData = readFileContent(fileUrl);
			// readFileContent returns "" when nothing was read, so an unreadable or empty file
			// stops here with the empty-content tip.
			if (StringUtils.isEmpty(fileData)) {
				this.getView().showTipNotification(ResManager.loadKDString("导入文件内容为空。", "RuleTransferImportPlugin_2",
						"epm-emr-formplugin", new Object[0]));
				return;
			}
			
			// 获取参数
			long targetModelId = LongUtil.toLong(this.getPageCache().get("modelId"));
			long targetDomainId = LongUtil.toLong(this.getPageCache().get("domainId"));
			// The category goes to the service as the cached string, unlike the two ids, which are
			// converted to long.
			String targetCategoryId = this.getPageCache().get("categoryId");
			
	        // 获取导入模式
	        ImportEnum importMode = null;// 默认新增
	        Object modeValue = this.getModel().getValue("radiogroupfield");
	        if (modeValue != null) {
	            String modeIndex = modeValue.toString();
	            // If the radio value matches the add-and-update index, the mode is
	            // IMPORTTYPE_ADDANDUPADTA; any other non-null value gives IMPORTTYPE_NEW. The
	            // importMode show parameter below is therefore used only when the radio field
	            // holds no value.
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
	        // Falls back to IMPORTTYPE_NEW when neither source produced a mode.
	        if (importMode == null) {
	        	importMode = ImportEnum.IMPORTTYPE_NEW;
	        }

			// 执行导入
			RuleImportService importService = new RuleImportService();
			// The returned count is placed in the %d slot of the success text.
			int count = importService.importRules(fileData, targetModelId, targetDomainId, targetCategoryId, importMode);
			
			// 显示成功消息
			this.getView().showMessage(String.format(ResManager.loadKDString("导入成功，共导入 %d 条规则。", "RuleTransferImportPlugin_7", "epm-emr-formplugin", new Object[0]), count));
			
			// 返回父页面
			this.getView().returnDataToParent("success");
			// The result is handed to the parent before the form closes, so the parent receives
			// "success" as the form closes.
			this.getView().close();
			
		} catch (Exception e) {
			// Covers exceptions from both file reading and the service; the user sees the
			// localized title with the exception message.
			log.error("规则导入失败", e);
			this.getView().showMessage(ResManager.loadKDString("规则导入失败",
					"RuleTransferImportPlugin_6", "epm-emr-formplugin", new Object[0]),
					e.getMessage(), MessageTypes.Default);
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
		// Sends the one url to ImportUtil as a single-element list and returns the first string,
		// or "" if none came back.
		List<String> importString=ImportUtil.getImportString(Collections.singletonList(fileUrl));
		if (CollectionUtils.isNotEmpty(importString)) {
		    return importString.get(0);
		}
		return "";
	}
}
