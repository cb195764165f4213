// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface IPropValue.
package kd.epm.epbs.common.model.bean;

public interface IPropValue {
}
