// Stand-in for the maker's base-service module (kd.epm.epbs.common): class TabManager.
package kd.epm.epbs.common.bean.tab;

public class TabManager<T> {
}
