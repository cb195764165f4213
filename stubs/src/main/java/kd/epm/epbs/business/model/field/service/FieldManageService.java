// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.field.service): the field being managed on a form.
package kd.epm.epbs.business.model.field.service;

import kd.bos.dataentity.entity.DynamicObject;

public class FieldManageService {
    private final DynamicObject field;

    private FieldManageService(DynamicObject field) {
        this.field = field;
    }

    public static FieldManageService fromDynamicObject(DynamicObject field) {
        return new FieldManageService(field);
    }

    public DynamicObject getField() {
        return field;
    }
}
