// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface IBaseEntry.
package kd.epm.epbs.common.model;

public interface IBaseEntry {
}
