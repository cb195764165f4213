// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin).
package kd.epm.epbs.formplugin.importscheme.f7;

public class DataModelF7Plugin {
}
