/*
 * Describes what SheetManager and the data areas need from a page-dimension entry: its dimension,
 * its members and view, the business model it belongs to, and the flags for common, filter and
 * relation-field entries.
 */
package kd.epm.emr.business.template.pagedim;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;

/** A page dimension (or relation field) of a data area with the members it offers. */
public interface IPageDimensionEntry extends IBaseEntry, Serializable {
    IDimension getDimension();
    void setDimension(IDimension dimension);
    List<IDimensionMember> getMembers();
    void setMembers(List<IDimensionMember> members);
    void addOneMember(IDimensionMember member);
    Long getViewId();
    void setViewId(Long viewId);
    String getViewNumber();
    void setViewNumber(String viewNumber);
    String getBizModelNum();
    void setBizModelNum(String bizModelNum);
    boolean isCommon();
    void setCommon(boolean common);
    boolean isFilterDim();
    void setFilterDim(boolean filterDim);
    boolean isRelationField();
    void setRelationField(boolean relationField);

    /**
     * True when the entry is either shared as a common page or acts as a filter dimension.
     */
    default boolean isCommonOrFilterDim() {
        return isCommon() || isFilterDim();
    }
}
