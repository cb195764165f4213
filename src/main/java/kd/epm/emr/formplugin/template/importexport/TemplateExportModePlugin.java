/*
 * Dialog plugin that, when OK is clicked, returns the chosen export_modes value to the calling
 * view and closes itself.
 */
package kd.epm.emr.formplugin.template.importexport;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.epm.emr.common.template.importexport.TemplateImportExportConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

public class TemplateExportModePlugin extends AbstractEmrBaseFormPlugin
		implements TemplateImportExportConstant {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the OK button is registered, so click only ever handles that key.
		this.addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btnok".equals(key)) {
			// 确认
			getView().returnDataToParent(getModel().getValue("export_modes"));
			getView().close();
		}
	}
}
