// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin).
package kd.epm.epbs.formplugin.treelist;

public abstract class AbstractRightEntryF7Plugin<T> {
}
