// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.integratedmode.oplistener): deploying a design stores it as deployed.
package kd.epm.epdm.formplugin.integratedmode.oplistener;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;

/**
 * Handles the deploy event: saves context data as JSON in an epbs_integratedmode row marked
 * deployed, with any datamodel parameter as id.
 */
public class IntegratedModelDeployOpListener implements IIntegratedModelOpListener {
    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        return Collections.singletonList(IntegratedModelOpEnum.EVENT_DEPLOY);
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        Object id = ctx.getView().getFormShowParameter().getCustomParam("datamodel");
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_integratedmode");
        if (id != null) {
            row.set("id", Long.valueOf(id.toString()));
        }
        row.set("uidata", JSON.toJSONString(ctx.getData()));
        row.set("deployed", true);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
