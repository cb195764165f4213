// Stand-in for the maker's base-service module (kd.epm.epbs.common): an entry with id, number and name.
package kd.epm.epbs.common.model;

public interface IBaseEntry {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getName();

    void setName(String name);
}
