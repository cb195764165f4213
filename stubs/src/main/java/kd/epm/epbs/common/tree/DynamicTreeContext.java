// Stand-in for the maker's base-service module (kd.epm.epbs.common): class DynamicTreeContext.
package kd.epm.epbs.common.tree;

public class DynamicTreeContext {
}
