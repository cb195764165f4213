// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the base info dialog of a union model.
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/** btnok (once the app's checks let the click through) returns the number, name and catalog entered and closes. */
public class UnionModelBaseInfoAddPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> info = new HashMap<>();
            for (String field : new String[] {"number", "name", "templatecatalog"}) {
                info.put(field, getModel().getValue(field));
            }
            getView().returnDataToParent(info);
            getView().close();
        }
    }
}
