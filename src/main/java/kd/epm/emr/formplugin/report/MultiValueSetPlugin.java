/*
 * Provides a small dialog for entering a multi-line value. On creation it copies the "txtvalue"
 * custom parameter into the txtvalue_tag field, and the confirm button returns that field's text
 * to the parent and closes.
 */
package kd.epm.emr.formplugin.report;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 值设置，支持多行输入
 *
 * */
public class MultiValueSetPlugin extends AbstractFormPlugin{

	public static final String BTN_CONFIRM = "btn_confirm";
	
	public static final String TXTVALUE = "txtvalue";

	public  static final String TXTVALUE_TAG = "txtvalue_tag";
	
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the confirm button is registered, so clicks on other controls never reach click.
		this.addClickListeners(BTN_CONFIRM);
	}
	
	

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.getModel().setValue(TXTVALUE_TAG, this.getView().getFormShowParameter().getCustomParam(TXTVALUE));

	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if(BTN_CONFIRM.equals(key)) {
			String val = (String)this.getModel().getValue(TXTVALUE_TAG);
			this.getView().returnDataToParent(val);
			this.getView().close();
		}
	}
	
	
	

}
