// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of an enumeration.
package kd.epm.epbs.formplugin.model.enumman;

import java.util.EventObject;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/** A new enumeration belongs to the model the form was opened for. */
public class EnumItemEditPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getModelId() != 0L) {
            getModel().setValue("model", getModelId());
        }
    }
}
