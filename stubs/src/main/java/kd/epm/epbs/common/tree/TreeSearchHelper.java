// Stand-in for the maker's base-service module (kd.epm.epbs.common): class TreeSearchHelper.
package kd.epm.epbs.common.tree;

public class TreeSearchHelper {
}
