// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.voucher): voucher collection settings; a new setting takes the task passed in (custom param id).
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class EPMDCollectionConfigPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Object task = getView().getFormShowParameter().getCustomParam("id");
        if (task != null) {
            getModel().setValue("collectiontask", task);
        }
    }
}
