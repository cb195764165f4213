// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the import dialog of the members of one dimension view.
package kd.epm.epbs.formplugin.model.importplugin;

public abstract class DimMemImportBasePlugin extends BaseImportBasePlugin {

    /** The dimension whose members are imported, passed by the opener. */
    protected Long getDimensionId() {
        return kd.epm.epbs.common.util.IDUtils.toLong(getFormCustomParam("dimensionId"));
    }

    /** The view the members are imported into, passed by the opener. */
    protected Long getViewId() {
        return kd.epm.epbs.common.util.IDUtils.toLong(getFormCustomParam("viewId"));
    }
}
