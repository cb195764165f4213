/*
 * Exposes every field of a header cell's content as a getter and setter pair, so objects are
 * filled one field at a time.
 */
package kd.epm.emr.business.template.headerarea;

import java.io.Serializable;

import kd.epm.emr.business.template.areasetting.IScopeInfo;

/** One member (or field range) placed on a row or column of a header. */
public interface IHeaderObject extends Serializable {
    String getName();
    void setName(String name);
    String getNumber();
    void setNumber(String number);
    String getType();
    void setType(String type);
    int getOffset();
    void setOffset(int offset);
    Long getViewId();
    void setViewId(Long viewId);
    String getViewNumber();
    void setViewNumber(String viewNumber);
    /**
     * DimPropertyHelper sets parentNum to the number of the member whose property value the object
     * shows.
     */
    String getParentNum();
    void setParentNum(String parentNum);
    boolean isFloat();
    void setFloat(boolean isFloat);
    IScopeInfo getScopeInfo();
    void setScopeInfo(IScopeInfo scopeInfo);
}
