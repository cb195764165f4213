// Stand-in for the maker's base-service module (kd.epm.epbs.common): class EpbsControlUtils.
package kd.epm.epbs.common.util.control;

public class EpbsControlUtils {
}
