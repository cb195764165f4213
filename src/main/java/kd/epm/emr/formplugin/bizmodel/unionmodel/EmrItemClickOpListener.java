/*
 * Records which toolbar item was clicked in the page cache under CUSTOM_EVENT_OP. For
 * "saveAndEnable", it asks the Vue side to send its data for a save;
 * IntegratedModelEnableOpListener later reads the cached key to tell a plain save from a
 * save-and-enable.
 */
package kd.epm.emr.formplugin.bizmodel.unionmodel;

import java.util.Collections;
import java.util.List;

import kd.epm.epbs.common.constant.IntegratedModeConstants;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;

public class EmrItemClickOpListener implements IIntegratedModelOpListener {

    public static final String CUSTOM_EVENT_OP = "emr_CUstom_event_op";

    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        return Collections.singletonList(
                IntegratedModelOpEnum.CLICK_OP
        );
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        IIntegratedModelOpListener.super.actionOp(ctx);
        // Stored for every click, so the cache always holds the most recent click key.
        ctx.getView().getPageCache().put(CUSTOM_EVENT_OP, ctx.getClickKey());
        if ("saveAndEnable".equals(ctx.getClickKey())) {
            IIntegratedModelOpListener.sendToVue(ctx, new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_SAVE.name(), null));
        }
    }
}
