// Stand-in for the maker's base-service module (kd.epm.epbs.common): annotation AppMark.
package kd.epm.epbs.common.annotation;

public @interface AppMark {
}
