// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the F7 list of a dynamic basedata.
package kd.epm.epbs.formplugin.bd.manage.f7dy;

import kd.epm.epbs.formplugin.bd.manage.f7.BaseDataObjectF7Plugin;

/** Lists the rows of its base entity that the BaseDataF7Parameter it was opened with lets through, as the basedata object F7 does. */
public class BaseDataF7DyPlugin extends BaseDataObjectF7Plugin {

    /** The F7 page (form id before the app's prefix) showing this list. */
    public static final String FORM = "epbs_basedataf7";
}
