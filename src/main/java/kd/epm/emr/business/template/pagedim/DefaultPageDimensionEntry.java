/*
 * Holds one page dimension of a data area: its identity, the members it offers, its view, and the
 * flags that mark it as common, filter or relation field. Id, number and name fall back to the
 * attached dimension when they are not set on the entry, so an entry can be built from a dimension
 * alone or overridden field by field.
 */
package kd.epm.emr.business.template.pagedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.epbs.common.model.IDimensionMember;

/** A page dimension of a data area. */
public class DefaultPageDimensionEntry implements IPageDimensionEntry {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>();
    private Long viewId;
    private String viewNumber;
    private String bizModelNum;
    private boolean common;
    private boolean filterDim;
    private boolean relationField;

    /**
     * An explicit id wins; otherwise the dimension's id is used, or null when there is no
     * dimension. getNumber and getName follow the same order.
     */
    public Long getId() { return id != null ? id : dimension != null ? dimension.getId() : null; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number != null ? number : dimension != null ? dimension.getNumber() : null; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name != null ? name : dimension != null ? dimension.getName() : null; }
    public void setName(String name) { this.name = name; }
    public IDimension getDimension() { return dimension; }
    public void setDimension(IDimension dimension) { this.dimension = dimension; }
    /**
     * The live list is returned, so callers such as SheetManager add to it or change it directly.
     */
    public List<IDimensionMember> getMembers() { return members; }
    /**
     * A null list is replaced by an empty one, so members is never null.
     */
    public void setMembers(List<IDimensionMember> members) { this.members = members == null ? new ArrayList<>() : members; }
    public void addOneMember(IDimensionMember member) { members.add(member); }
    public Long getViewId() { return viewId; }
    public void setViewId(Long viewId) { this.viewId = viewId; }
    public String getViewNumber() { return viewNumber; }
    public void setViewNumber(String viewNumber) { this.viewNumber = viewNumber; }
    public String getBizModelNum() { return bizModelNum; }
    public void setBizModelNum(String bizModelNum) { this.bizModelNum = bizModelNum; }
    public boolean isCommon() { return common; }
    public void setCommon(boolean common) { this.common = common; }
    public boolean isFilterDim() { return filterDim; }
    public void setFilterDim(boolean filterDim) { this.filterDim = filterDim; }
    public boolean isRelationField() { return relationField; }
    public void setRelationField(boolean relationField) { this.relationField = relationField; }
}
