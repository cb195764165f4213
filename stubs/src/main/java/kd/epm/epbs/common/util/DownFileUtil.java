// Stand-in for the maker's base-service module (kd.epm.epbs.common): class DownFileUtil.
package kd.epm.epbs.common.util;

public class DownFileUtil {
}
