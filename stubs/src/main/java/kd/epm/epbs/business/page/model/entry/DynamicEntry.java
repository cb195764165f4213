// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model.entry): DynamicEntry.
package kd.epm.epbs.business.page.model.entry;

public class DynamicEntry {
}
