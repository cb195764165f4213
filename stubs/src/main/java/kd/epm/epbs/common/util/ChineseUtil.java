// Stand-in for the maker's base-service module (kd.epm.epbs.common): class ChineseUtil.
package kd.epm.epbs.common.util;

public class ChineseUtil {
}
