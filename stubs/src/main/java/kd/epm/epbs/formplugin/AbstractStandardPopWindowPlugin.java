// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a pop-up window with OK and cancel buttons.
package kd.epm.epbs.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Control;

public abstract class AbstractStandardPopWindowPlugin extends AbstractBaseFormPlugin {

    public static final String BTN_OK = "btnok";
    public static final String BTN_CANCEL = "btncancel";

    /** What the OK button does. */
    protected abstract void clickBtnOk();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            clickBtnOk();
        } else if (BTN_CANCEL.equals(key)) {
            getView().close();
        }
    }
}
