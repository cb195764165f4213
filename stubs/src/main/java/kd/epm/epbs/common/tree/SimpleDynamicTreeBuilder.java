// Stand-in for the maker's base-service module (kd.epm.epbs.common): class SimpleDynamicTreeBuilder.
package kd.epm.epbs.common.tree;

public class SimpleDynamicTreeBuilder<T extends DynamicTreeContext> {
}
