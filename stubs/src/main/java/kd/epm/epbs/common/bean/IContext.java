// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface IContext.
package kd.epm.epbs.common.bean;

public interface IContext<T> {
}
