// Stand-in for the maker's base-service module (kd.epm.epbs.common): class PropertyEntry.
package kd.epm.epbs.common.model;

public class PropertyEntry {
}
