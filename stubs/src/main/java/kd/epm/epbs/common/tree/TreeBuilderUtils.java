// Stand-in for the maker's base-service module (kd.epm.epbs.common): class TreeBuilderUtils.
package kd.epm.epbs.common.tree;

public class TreeBuilderUtils {
}
