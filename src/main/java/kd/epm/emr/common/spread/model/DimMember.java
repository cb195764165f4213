/*
 * Holds a dimension member's identity (id, number, name), the view it came from, its parent's
 * number and a back link to its dimension. The five-argument constructor leaves id and dimension
 * null. The four-argument one sets the dimension but leaves id, viewId and parentNum null. id is
 * set only through setId.
 */
package kd.epm.emr.common.spread.model;

import java.io.Serializable;

/** A member of a dimension placed on a sheet. */
public class DimMember implements IDimMember, Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;
    private Long viewId;
    private String viewNumber;
    private String parentNum;
    private IDimension dimension;

    public DimMember(String name, String number, Long viewId, String viewNumber, String parentNum) {
        this.name = name;
        this.number = number;
        this.viewId = viewId;
        this.viewNumber = viewNumber;
        this.parentNum = parentNum;
    }

    public DimMember(String name, String number, String viewNumber, IDimension dimension) {
        this(name, number, null, viewNumber, null);
        this.dimension = dimension;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Long getViewId() {
        return viewId;
    }

    /**
     * Takes a primitive long, so this setter can never clear viewId; only a constructor can leave
     * it null.
     */
    @Override
    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    @Override
    public String getViewNumber() {
        return viewNumber;
    }

    @Override
    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    @Override
    public String getParentNum() {
        return parentNum;
    }

    @Override
    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    /**
     * IDimMember declares only getDimension, so this setter is reachable only through the class
     * type.
     */
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }
}
