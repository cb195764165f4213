// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface LeftTreeSearch.
package kd.epm.epbs.common.tree;

public interface LeftTreeSearch {
}
