/*
 * Contract for a dimension member on a sheet: getters and setters for identity, view and parent,
 * plus a read-only link to its dimension. setViewId takes a primitive long, while getViewId may
 * return null.
 */
package kd.epm.emr.common.spread.model;

/** A member of a dimension placed on a sheet (a page filter or a floated member). */
public interface IDimMember {
    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getName();
    void setName(String name);

    Long getViewId();

    void setViewId(long viewId);

    String getViewNumber();

    void setViewNumber(String viewNumber);

    String getParentNum();

    void setParentNum(String parentNum);

    IDimension getDimension();
}
