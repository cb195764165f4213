/*
 * Extends the model manager list with the EMR model service bound to the current model id, and
 * shows the relation-model add buttons only when a system parameter allows new relation models.
 */
package kd.epm.emr.formplugin.bizmodel;

import java.util.EventObject;

import kd.epm.emr.business.model.bizmodelref.EmrBizModelService;
import kd.epm.emr.common.enums.ParamEnum;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.formplugin.model.bizmodel.BizModelManagerListPlugin;

public class EmrBizModelManagerListPlugin extends BizModelManagerListPlugin {

    protected final BizModelService getBizModelSerivce() {
        return new EmrBizModelService(getModelId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Both buttons follow the IS_CAN_NEW_RELATION_MODEL parameter together.
        this.getView().setVisible(ParamSettingServiceHelper.getBoolean(0L,ParamEnum.IS_CAN_NEW_RELATION_MODEL.getNumber()),"add_relation_home","add_relation");
    }
}
