// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the list of the enumerations of a model.
package kd.epm.epbs.formplugin.model.enumman;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class EnumManagerListPlugin extends AbstractBaseListPlugin {
}
