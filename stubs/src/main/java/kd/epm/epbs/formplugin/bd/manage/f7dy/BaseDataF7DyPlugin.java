// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the F7 list of a dynamic basedata.
package kd.epm.epbs.formplugin.bd.manage.f7dy;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class BaseDataF7DyPlugin extends AbstractBaseListPlugin {
}
