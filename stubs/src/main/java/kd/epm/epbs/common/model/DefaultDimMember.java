// Stand-in for the maker's base-service module (kd.epm.epbs.common): class DefaultDimMember.
package kd.epm.epbs.common.model;

public class DefaultDimMember {
}
