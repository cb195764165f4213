// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the list of the dimensions of a model.
package kd.epm.epbs.formplugin.model;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class DimensionManagerListPlugin extends AbstractBaseListPlugin {

    public static final String ICON = "icon";

    /** Shows or hides the dimension icon column of the list. */
    protected void setIconVisible(boolean visible) {
        getView().setVisible(visible, ICON);
    }
}
