// Stand-in for the maker's base-service module (kd.epm.epbs.common): class PropertyValueEntry.
package kd.epm.epbs.common.model;

public class PropertyValueEntry {
}
