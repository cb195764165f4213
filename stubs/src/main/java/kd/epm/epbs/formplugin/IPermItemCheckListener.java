// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): checks the user's permission for an operation before it runs.
package kd.epm.epbs.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.permission.model.ModelPermHelper;

public interface IPermItemCheckListener {

    IFormView getView();

    /**
     * The operation key is the permission item checked on this form for the current model;
     * without the permission a KDBizException stops the operation.
     */
    default void checkOperationPerm(String key) {
        long modelId = this instanceof IModelId ? ((IModelId) this).getModelId() : 0L;
        String appId = getView().getFormShowParameter().getAppId();
        if (!ModelPermHelper.checkPermission(modelId, appId, getView().getEntityId(), key)) {
            throw new KDBizException(ResManager.loadKDString("无“%s”的操作权限。", "IPermItemCheckListener_0",
                    "epm-epbs-formplugin", key));
        }
    }
}
