// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.importscheme): start page of an import scheme; "btnok" records a start request.
package kd.epm.epdm.formplugin.importscheme;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A start is stored as a row of epdm_importlog (scheme, creator) and returned to the caller. */
public class EPDMImportStartPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epdm_importlog");
            log.set("scheme", getView().getFormShowParameter().getCustomParam("importscheme"));
            log.set("creator", RequestContext.get().getCurrUserId());
            SaveServiceHelper.save(new DynamicObject[]{log});
            getView().returnDataToParent(log.getPkValue());
            getView().close();
        }
    }
}
