// Stand-in for the maker's base-service module (kd.epm.epbs.common): class ReflectUtils.
package kd.epm.epbs.common.util;

public class ReflectUtils {
}
