// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.util): DynamicObjectUtils.
package kd.epm.epbs.business.permission.util;

public class DynamicObjectUtils {
}
