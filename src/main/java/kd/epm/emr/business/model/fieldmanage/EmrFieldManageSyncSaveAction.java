/*
 * Synchronous save of a managed field for this app, delegating all work to the parent action built
 * with the given field manage service.
 */
package kd.epm.emr.business.model.fieldmanage;

import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;

/** Saves a managed field of this app. */
public class EmrFieldManageSyncSaveAction extends FieldManageSyncSaveAction {

    public EmrFieldManageSyncSaveAction(FieldManageService service) {
        super(service);
    }
}
