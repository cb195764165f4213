// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a selected member with its view, property and dimension.
package kd.epm.epbs.formplugin.model.memberf7.bean;

import kd.epm.epbs.formplugin.member.f7.SelectedMember;

public class EpbsSelectedMember extends SelectedMember {
    private static final long serialVersionUID = 1L;
    private String dimName;
    private String filterCondition;
    private String parentNumber;
    private Long propId;
    private Long viewId;
    private String viewNumber;
    private boolean exclude;
    private String propType;

    public String getDimName() { return dimName; }
    public void setDimName(String dimName) { this.dimName = dimName; }
    public String getFilterCondition() { return filterCondition; }
    public void setFilterCondition(String filterCondition) { this.filterCondition = filterCondition; }
    public String getParentNumber() { return parentNumber; }
    public void setParentNumber(String parentNumber) { this.parentNumber = parentNumber; }
    public Long getPropId() { return propId; }
    public void setPropId(Long propId) { this.propId = propId; }
    public Long getViewId() { return viewId; }
    public void setViewId(Long viewId) { this.viewId = viewId; }
    public String getViewNumber() { return viewNumber; }
    public void setViewNumber(String viewNumber) { this.viewNumber = viewNumber; }
    public String getPropType() { return propType; }
    public void setPropType(String propType) { this.propType = propType; }
    public boolean isExclude() { return exclude; }
    public void setExclude(boolean exclude) { this.exclude = exclude; }
}
