/*
 * After a list operation, opens a log view for the selected row. "viewrunlog" shows
 * emr_mergedetaillog in "log" mode under a detail execution log title, and "viewrulelog" shows it
 * in "rulelog" mode under a detail rule execution log title. Any other operation key does nothing
 * here.
 */
package kd.epm.emr.formplugin.allinone;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.util.IDUtils;

public class EmrMergeDetailLogPlugin extends AbstractEmrBaseListPlugin {
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        if ("viewrunlog".equals(key)) {
            // The primary key of the row currently selected in the list is converted with
            // IDUtils.toLong2 and passed as the record to display.
            MergeProcessHelper.showErrorMessageView(getView()
                    , ResManager.loadKDString("明细执行日志","EmrMergeDetailLogPlugin_1", "epm-emr-formplugin",new Object[0]), "emr_mergedetaillog", "log", (IDUtils.toLong2(getBillList().getCurrentSelectedRowInfo().getPrimaryKeyValue())));
        } else if ("viewrulelog".equals(key)) {
            MergeProcessHelper.showErrorMessageView(getView()
                    , ResManager.loadKDString("明细规则执行日志","EmrMergeDetailLogPlugin_2", "epm-emr-formplugin",new Object[0]), "emr_mergedetaillog", "rulelog", (IDUtils.toLong2(getBillList().getCurrentSelectedRowInfo().getPrimaryKeyValue())));
        }
    }
}
