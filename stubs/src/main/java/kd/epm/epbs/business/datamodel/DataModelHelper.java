// Stand-in for the maker's base-service module (kd.epm.epbs.business.datamodel): DataModelHelper.
package kd.epm.epbs.business.datamodel;

public class DataModelHelper {
}
