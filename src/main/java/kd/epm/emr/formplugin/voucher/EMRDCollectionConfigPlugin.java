/*
 * Collection configuration form plugin that keeps the inherited new-data setup and then disables
 * the collectiontask control.
 */
package kd.epm.emr.formplugin.voucher;

import java.util.EventObject;

import kd.epm.epdm.formplugin.voucher.EPMDCollectionConfigPlugin;

public class EMRDCollectionConfigPlugin extends EPMDCollectionConfigPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 操作按钮灰掉
        this.getView().setEnable(Boolean.FALSE, new String[]{"collectiontask"});
    }

}
