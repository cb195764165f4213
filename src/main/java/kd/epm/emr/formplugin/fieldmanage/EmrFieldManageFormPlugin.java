/*
 * Plugs an EMR-specific save action into the shared field-management form: the save action is
 * built from a FieldManageService created from the form's current data entity.
 */
package kd.epm.emr.formplugin.fieldmanage;

import kd.epm.emr.business.model.fieldmanage.EmrFieldManageSyncSaveAction;
import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;
import kd.epm.epbs.formplugin.model.field.FieldManageFormPlugin;

public class EmrFieldManageFormPlugin extends FieldManageFormPlugin {

    @Override
    protected FieldManageSyncSaveAction getSaveAction() {
        FieldManageService fieldManageService = FieldManageService.fromDynamicObject(this.getModel().getDataEntity());
        // Each call builds a fresh service and action from the data entity as it is at that
        // moment.
        return new EmrFieldManageSyncSaveAction(fieldManageService);
    }
}
