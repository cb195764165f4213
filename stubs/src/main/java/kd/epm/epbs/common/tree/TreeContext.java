// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface TreeContext.
package kd.epm.epbs.common.tree;

public interface TreeContext {
}
