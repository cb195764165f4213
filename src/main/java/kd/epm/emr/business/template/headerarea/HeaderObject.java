/*
 * A mutable holder for one header cell's content: its number and name, a type text, an offset, the
 * view it comes from, a parent number, a float flag and an optional scope.
 */
package kd.epm.emr.business.template.headerarea;

import kd.epm.emr.business.template.areasetting.IScopeInfo;

/** One member placed on a header row or column. */
public class HeaderObject implements IHeaderObject {
    private static final long serialVersionUID = 1L;
    private String name;
    private String number;
    private String type;
    /**
     * offset starts at 0 and isFloat at false; the other fields stay null until set.
     */
    private int offset;
    private Long viewId;
    private String viewNumber;
    private String parentNum;
    private boolean isFloat;
    private IScopeInfo scopeInfo;

    public HeaderObject() {
    }

    /**
     * DimPropertyHelper builds property objects with this constructor: isFloat false, the property
     * number, the member's value as the name and the property quote type. It then sets the member
     * number as parentNum.
     */
    public HeaderObject(boolean isFloat, String number, String name, String type) {
        this.isFloat = isFloat;
        this.number = number;
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getOffset() { return offset; }
    public void setOffset(int offset) { this.offset = offset; }
    public Long getViewId() { return viewId; }
    public void setViewId(Long viewId) { this.viewId = viewId; }
    public String getViewNumber() { return viewNumber; }
    public void setViewNumber(String viewNumber) { this.viewNumber = viewNumber; }
    public String getParentNum() { return parentNum; }
    public void setParentNum(String parentNum) { this.parentNum = parentNum; }
    public boolean isFloat() { return isFloat; }
    public void setFloat(boolean isFloat) { this.isFloat = isFloat; }
    public IScopeInfo getScopeInfo() { return scopeInfo; }
    public void setScopeInfo(IScopeInfo scopeInfo) { this.scopeInfo = scopeInfo; }
}
