// Stand-in for the maker's base-service module (kd.epm.epbs.common): a member placed in a template, with its range, view and position.
package kd.epm.epbs.common.model;

public interface IDimensionMember extends IBaseEntry {

    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);

    int getScope();

    Long getViewId();

    void setViewId(Long viewId);

    String getViewNumber();

    void setViewNumber(String viewNumber);

    String getType();

    void setType(String type);

    int getOffset();

    void setOffset(int offset);

    String getParentNum();

    void setParentNum(String parentNum);

    /** "dimension!property!value" for a property entry. */
    String getLongNumber();

    PropertyValueEntry getPropertyValue();
}
