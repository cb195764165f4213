// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of a dimension.
package kd.epm.epbs.formplugin.model;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class DimensionEditPlugin extends AbstractBaseFormPlugin {
}
