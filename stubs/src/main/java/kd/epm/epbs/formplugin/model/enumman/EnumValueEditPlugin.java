// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of an enumeration value.
package kd.epm.epbs.formplugin.model.enumman;

import java.util.EventObject;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/** A new value belongs to the enumeration (custom param enumitemid) and the model the form was opened for. */
public class EnumValueEditPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object enumId = getView().getFormShowParameter().getCustomParam("enumitemid");
        if (enumId != null) {
            getModel().setValue("enumitemid", enumId);
        }
        if (getModelId() != 0L) {
            getModel().setValue("model", getModelId());
        }
    }
}
