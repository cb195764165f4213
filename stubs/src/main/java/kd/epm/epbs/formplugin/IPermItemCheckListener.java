// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): checks the user's permission for an operation before it runs.
package kd.epm.epbs.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;

public interface IPermItemCheckListener {

    IFormView getView();

    /**
     * An operation key that is a permission item of this form (granted to someone in epbs_funcperm)
     * needs the user to hold it in the current model; otherwise a KDBizException stops the operation.
     * Keys that are no permission item pass.
     */
    default void checkOperationPerm(String key) {
        String formId = getView().getEntityId();
        boolean controlled = QueryServiceHelper.exists("epbs_funcperm",
                new QFilter[] {new QFilter("form", "=", formId), new QFilter("permitem", "=", key)});
        long modelId = this instanceof IModelId ? ((IModelId) this).getModelId() : 0L;
        if (controlled && !ModelPermHelper.checkPermission(modelId, getView().getFormShowParameter().getAppId(), formId, key)) {
            throw new KDBizException(ResManager.loadKDString("无“%s”的操作权限。", "IPermItemCheckListener_0",
                    "epm-epbs-formplugin", key));
        }
    }
}
