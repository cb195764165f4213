/*
 * Shows the text passed in the "detail" custom parameter; when the form data is created, it is
 * written both to the "text" control and to the model's "text" field.
 */
package kd.epm.emr.formplugin.sharefactor;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ShareFactorTipsDetailPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String title = (String) formShowParameter.getCustomParam("detail");
        TextEdit control = (TextEdit) this.getControl("text");
        control.setText(title);
        this.getModel().setValue("text", title);

    }
}
