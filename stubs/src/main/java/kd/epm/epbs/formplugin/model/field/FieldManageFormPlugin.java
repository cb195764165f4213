// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the field management form.
package kd.epm.epbs.formplugin.model.field;

import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class FieldManageFormPlugin extends AbstractBaseFormPlugin {

    /** The action that saves the edited fields. */
    protected abstract FieldManageSyncSaveAction getSaveAction();
}
