/*
 * Holds the members one header of a dimension collects, together with the view they come from.
 */
package kd.epm.emr.business.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.IDimensionMember;

/** The members one row or column header of a dimension collects. */
public class RowColDimMember implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The member list is final and returned live, so members are added through getMembers; viewId
     * and viewNumber stay null until set.
     */
    private final List<IDimensionMember> members = new ArrayList<>();
    private Long viewId;
    private String viewNumber;

    public Long getViewId() { return viewId; }
    public void setViewId(Long viewId) { this.viewId = viewId; }
    public String getViewNumber() { return viewNumber; }
    public void setViewNumber(String viewNumber) { this.viewNumber = viewNumber; }

    public List<IDimensionMember> getMembers() { return members; }
}
