// Stand-in for the maker's base-service module (kd.epm.epbs.common): class InteractivePageUtil.
package kd.epm.epbs.common.page;

public class InteractivePageUtil {
}
