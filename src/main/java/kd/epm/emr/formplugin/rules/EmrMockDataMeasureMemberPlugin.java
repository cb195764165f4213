/*
 * Dialog that edits a single measure value. The value is filled from the "data" custom parameter
 * when the form is created. Clicking btnok sends the current value back to the parent as a string
 * and closes the dialog.
 */
package kd.epm.emr.formplugin.rules;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

public class EmrMockDataMeasureMemberPlugin extends AbstractEmrBaseFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok"});
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if (source.getKey().equals("btnok")) {
			// String.valueOf turns an empty field into the text "null", so the parent then
			// receives that string.
			this.getView().returnDataToParent(String.valueOf(this.getModel().getValue("measure")));
			this.getView().close();
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue("measure", this.getView().getFormShowParameter().getCustomParam("data"));
	}
	
}
