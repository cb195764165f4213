/*
 * Opens a modal batch-import start form for a given entity, with the caller's import plugin class
 * registered on it and a callback for when it closes.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class AbsCommonImport extends BatchImportPlugin implements IImportPlugin {

	public static void invokeOperation(String entityName, String pluginPath,
									   CloseCallBack closeCallBack, Object modelId, AppTypeEnum appTypeEnum, IFormView iFormView, String listName) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_batch_bos_importstart");
		Map<String, Object> parameter = new HashMap<>();
		List<Object> plugins = new ArrayList<>();
		// The plugin descriptor keeps its keys in insertion order and is registered as enabled
		// with no row key.
		Map<String, Object> plugin = new LinkedHashMap<>();
		plugin.put("Type", 0);
		plugin.put("_Type_", "Plugin");
		plugin.put("ClassName", pluginPath);
		plugin.put("Enabled", true);
		plugin.put("rowKey", null);
		plugins.add(plugin);
		parameter.put("plugins", plugins);
		showParameter.setCustomParams(parameter);
		// entityName is used as both the bill form and the permission entity. The calling view's
		// app id is used as both the service app and the rights-check app.
		showParameter.setCustomParam("BillFormId", entityName);
		showParameter.setCustomParam("RealPermissionEntityId", entityName);
		showParameter.setCustomParam("ServiceAppId", iFormView.getFormShowParameter().getAppId());
		showParameter.setCustomParam("CheckRightAppId", iFormView.getFormShowParameter().getAppId());
		showParameter.setCustomParam("modelid", modelId);
		showParameter.setCustomParam("ListName", listName);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The caller's callback receives the dialog's return data when the import form closes.
		showParameter.setCloseCallBack(closeCallBack);
		iFormView.showForm(showParameter);
	}
}
