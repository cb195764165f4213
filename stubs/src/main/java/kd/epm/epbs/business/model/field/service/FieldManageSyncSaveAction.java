// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.field.service): saves a managed field.
package kd.epm.epbs.business.model.field.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FieldManageSyncSaveAction {
    protected final FieldManageService service;

    public FieldManageSyncSaveAction(FieldManageService service) {
        this.service = service;
    }

    public void save() {
        SaveServiceHelper.save(new DynamicObject[]{service.getField()});
    }
}
