// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin).
package kd.epm.epbs.formplugin.listf7;

public abstract class AbstractListF7Plugin {
}
