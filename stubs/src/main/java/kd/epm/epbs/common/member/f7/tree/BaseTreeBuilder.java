// Stand-in for the maker's base-service module (kd.epm.epbs.common): class BaseTreeBuilder.
package kd.epm.epbs.common.member.f7.tree;

public class BaseTreeBuilder {
}
