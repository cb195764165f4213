// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.context): PermContext.
package kd.epm.epbs.business.permission.data.context;

public abstract class PermContext<T> {
}
