// Stand-in for the maker's base-service module (kd.epm.epbs.common): marks a list whose left tree can be searched.
package kd.epm.epbs.common.tree;

public interface LeftTreeSearch {
}
