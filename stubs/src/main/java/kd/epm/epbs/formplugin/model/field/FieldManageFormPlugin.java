// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the field management form.
package kd.epm.epbs.formplugin.model.field;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class FieldManageFormPlugin extends AbstractBaseFormPlugin {

    /** The action that saves the edited fields. */
    protected abstract FieldManageSyncSaveAction getSaveAction();

    /** A new field belongs to the business model the page was opened for (custom param bizmodel). */
    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        super.afterCreateNewData(e);
        Object bizModel = getView().getFormShowParameter().getCustomParam("bizmodel");
        if (bizModel != null && getModel().getProperty("bizmodel") != null) {
            getModel().setValue("bizmodel", bizModel);
        }
    }

    /** Saving the form runs the plug-in's save action in place of the plain save. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            args.setCancel(true);
            getSaveAction().save();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FieldManageFormPlugin_0", "epm-epbs-formplugin"));
        }
    }
}
