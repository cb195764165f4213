// Stand-in for the maker's base-service module (kd.epm.epbs.business.ercal.utils): CalAlgorQueryUtils.
package kd.epm.epbs.business.ercal.utils;

public class CalAlgorQueryUtils {
}
