// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.util): DataRoleUtils.
package kd.epm.epbs.business.permission.util;

public class DataRoleUtils {
}
