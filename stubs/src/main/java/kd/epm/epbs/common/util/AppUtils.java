// Stand-in for the maker's base-service module (kd.epm.epbs.common): class AppUtils.
package kd.epm.epbs.common.util;

public class AppUtils {
}
