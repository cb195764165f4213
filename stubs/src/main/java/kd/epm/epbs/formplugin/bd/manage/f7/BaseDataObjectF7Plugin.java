// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the F7 list of a basedata object.
package kd.epm.epbs.formplugin.bd.manage.f7;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class BaseDataObjectF7Plugin extends AbstractBaseListPlugin {
}
