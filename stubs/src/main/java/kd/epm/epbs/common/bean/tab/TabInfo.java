// Stand-in for the maker's base-service module (kd.epm.epbs.common): class TabInfo.
package kd.epm.epbs.common.bean.tab;

public class TabInfo<T> {
}
