// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the dialog importing members from basedata.
package kd.epm.epbs.formplugin.model.importplugin;

import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class MemberImportPlugin extends AbstractBaseFormPlugin {

    /** The parameter of the basedata F7 the members are picked from. */
    protected BaseDataF7Parameter getBaseDataF7Paramter() {
        return new BaseDataF7Parameter();
    }
}
