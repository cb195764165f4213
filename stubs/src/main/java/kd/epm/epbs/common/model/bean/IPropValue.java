// Stand-in for the maker's base-service module (kd.epm.epbs.common): a value of a member property.
package kd.epm.epbs.common.model.bean;

public interface IPropValue {

    Long getId();

    String getNumber();

    String getNameString();
}
