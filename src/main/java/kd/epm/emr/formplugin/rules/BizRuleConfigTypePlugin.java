/*
 * Pop-up whose OK button returns the form's "type" field value to the parent form and then closes.
 */
package kd.epm.emr.formplugin.rules;

import kd.epm.epbs.formplugin.AbstractStandardPopWindowPlugin;

public class BizRuleConfigTypePlugin extends AbstractStandardPopWindowPlugin {

    @Override
    protected void clickBtnOk() {
        this.getView().returnDataToParent(this.getModel().getValue("type"));
        this.getView().close();
    }
}
