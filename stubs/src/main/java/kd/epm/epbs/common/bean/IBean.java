// Stand-in for the maker's base-service module (kd.epm.epbs.common): a metadata item with a number and a display name.
package kd.epm.epbs.common.bean;

public interface IBean {

    String getNumber();

    String getNameString();
}
