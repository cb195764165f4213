// Stand-in for the maker's base-service module (kd.epm.epbs.business.relation.storage.filter): DataCompareUtils.
package kd.epm.epbs.business.relation.storage.filter;

public class DataCompareUtils {
}
