// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of an enumeration value.
package kd.epm.epbs.formplugin.model.enumman;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class EnumValueEditPlugin extends AbstractBaseFormPlugin {
}
