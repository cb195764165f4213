// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the data model F7 list of an import scheme.
package kd.epm.epbs.formplugin.importscheme.f7;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class DataModelF7Plugin extends AbstractBaseListPlugin {
}
