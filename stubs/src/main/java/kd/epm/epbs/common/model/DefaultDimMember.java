// Stand-in for the maker's base-service module (kd.epm.epbs.common): a plain template member.
package kd.epm.epbs.common.model;

import java.io.Serializable;

public class DefaultDimMember implements IDimensionMember, Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;
    private final int scope;
    private Long viewId;
    private String viewNumber;
    private String type;
    private int offset;
    private String parentNum;
    private String longNumber;
    private PropertyValueEntry propertyValue;

    public DefaultDimMember(Long id, String name, String number) {
        this(id, name, number, kd.epm.epbs.common.enums.RangeEnum.ONLY.getIndex());
    }

    public DefaultDimMember(Long id, String name, String number, int scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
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
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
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
    public int getScope() {
        return scope;
    }

    @Override
    public Long getViewId() {
        return viewId;
    }

    @Override
    public void setViewId(Long viewId) {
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
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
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
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public PropertyValueEntry getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(PropertyValueEntry propertyValue) {
        this.propertyValue = propertyValue;
    }
}
