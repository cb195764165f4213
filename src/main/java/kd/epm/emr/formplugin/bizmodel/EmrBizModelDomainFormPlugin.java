/*
 * Plugs the EMR domain save action into the base domain form. getBizModelAction passes the view,
 * model id, domain and the dimension references as an array to EmrDomainSaveAction.
 * beforeDoOperation adds nothing to the parent's handling.
 */
package kd.epm.emr.formplugin.bizmodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.epm.emr.business.model.bizmodel.action.EmrDomainSaveAction;
import kd.epm.epbs.business.model.bizmodel.action.AbstractBizModelAction;
import kd.epm.epbs.formplugin.model.bizmodel.BizModelDomainFormPlugin;

public class EmrBizModelDomainFormPlugin extends BizModelDomainFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


    }

    protected AbstractBizModelAction getBizModelAction(long modelId, DynamicObject domain, List<DynamicObject> dimRefList) {
        return new EmrDomainSaveAction(this.getView(), modelId, domain , dimRefList.toArray(new DynamicObject[0]));
    }
}
