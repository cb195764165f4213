/*
 * Lets a toolbar button clear the cached report right-click menu info and confirm with a success
 * notification; other toolbar items reach only the superclass handler.
 */
package kd.epm.emr.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.emr.business.report.rightClick.RightClickMenuHelper;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class RightClickMenuInfoPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar here is what routes its button clicks to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if("btn_clear".equals(evt.getItemKey())){
            RightClickMenuHelper.resetMenuInfoCache();
            getView().showSuccessNotification(ResManager.loadKDString("清理报表右键菜单缓存成功。", "RightClickMenuInfoPlugin_1", "epm-emr-formplugin", new Object[0]));
        }
    }
}
