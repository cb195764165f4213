// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of a business model domain.
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.action.EpbsOperationResult;
import kd.epm.epbs.business.model.bizmodel.action.AbstractBizModelAction;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class BizModelDomainFormPlugin extends AbstractBaseFormPlugin {
    private static final String[] FIELDS = {"number", "name"};

    protected String getDomainEntity() {
        return getMetaDataEntity(getView(), "epbs_businessdomain");
    }

    /** Shows the domain passed as "pkId" (edit), whether the page opened new or loading. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object pkId = getFormCustomParam("pkId");
        DynamicObject stored = pkId == null ? null : BusinessDataServiceHelper.loadSingle(pkId, getDomainEntity());
        if (stored != null) {
            for (String field : FIELDS) {
                getModel().setValue(field, stored.get(field));
            }
        }
    }

    /** "save" stores the domain through the page's action instead of the default operation. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        args.setCancel(true);
        Object pkId = getFormCustomParam("pkId");
        DynamicObject domain = pkId != null ? BusinessDataServiceHelper.loadSingle(pkId, getDomainEntity())
                : BusinessDataServiceHelper.newDynamicObject(getDomainEntity());
        domain.set("model", getModelId());
        for (String field : FIELDS) {
            domain.set(field, getModel().getValue(field));
        }
        EpbsOperationResult<Object> result = getBizModelAction(getModelId(), domain, new ArrayList<DynamicObject>()).doAction();
        if (!result.isSuccess()) {
            getView().showErrorNotification(result.getMessage());
            return;
        }
        getView().getFormShowParameter().setCustomParam("pkId", result.getData());
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizModelDomainFormPlugin_0", "epm-epbs-formplugin"));
        getView().returnDataToParent(result.getData());
    }

    protected AbstractBizModelAction getBizModelAction(long modelId, DynamicObject domain, List<DynamicObject> dimRefList) {
        return new AbstractBizModelAction(getView(), modelId, domain, dimRefList.toArray(new DynamicObject[0])) { };
    }
}
