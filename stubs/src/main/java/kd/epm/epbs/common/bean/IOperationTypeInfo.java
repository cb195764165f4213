// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface IOperationTypeInfo.
package kd.epm.epbs.common.bean;

public interface IOperationTypeInfo<T> {
}
