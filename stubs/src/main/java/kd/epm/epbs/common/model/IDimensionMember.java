// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface IDimensionMember.
package kd.epm.epbs.common.model;

public interface IDimensionMember {
}
