/*
 * Holds a dimension member in the serializable form a report record keeps. It is built either from
 * a member bean (loadReportRecordDimMember) or from a queried member row (loadDynamicObject). Both
 * fill id, number, name, view id and number, and parent number. oriNum is only set afterwards
 * through its setter.
 */
package kd.epm.emr.common.template;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.MemberBean;

/** A dimension member a report record is filed under (entity, period, ...): ids and numbers as stored. */
public class ReportRecordDimMember implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private Long viewId;
    private String viewNumber;
    private String parentNum;
    private String oriNum;

    public ReportRecordDimMember() {
    }

    /**
     * Parent and original numbers stay null here; set them through their setters.
     */
    public ReportRecordDimMember(Long id, String number, String name, Long viewId, String viewNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.viewId = viewId;
        this.viewNumber = viewNumber;
    }

    /** From a member (null when there is none); the model is the one the member belongs to. */
    public static ReportRecordDimMember loadReportRecordDimMember(MemberBean member, long modelId) {
        // A null member gives null rather than an empty record.
        if (member == null) {
            return null;
        }
        // The view number is null when the member has no view bean, so only the view id may be
        // set.
        ReportRecordDimMember m = new ReportRecordDimMember(member.getId(), member.getNumber(), member.getNameString(),
                member.getViewId(), member.getViewBean() == null ? null : member.getViewBean().getNumber());
        // A member without a parent gets a null parent number.
        m.setParentNum(member.getParent() == null ? null : member.getParent().getNumber());
        return m;
    }

    /** From a member row (id, number, name, view, parent). */
    public static ReportRecordDimMember loadDynamicObject(DynamicObject row) {
        // View and parent are read only when the row's type has those properties; otherwise they
        // stay null, so rows queried without them still load.
        DynamicObject view = row.getDynamicObjectType().getProperties().containsKey("view") ? row.getDynamicObject("view") : null;
        DynamicObject parent = row.getDynamicObjectType().getProperties().containsKey("parent") ? row.getDynamicObject("parent") : null;
        // Id, number and name are read without such a check.
        ReportRecordDimMember m = new ReportRecordDimMember(row.getLong("id"), row.getString("number"), row.getString("name"),
                view == null ? null : view.getLong("id"), view == null ? null : view.getString("number"));
        m.setParentNum(parent == null ? null : parent.getString("number"));
        return m;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    /** Number of the parent member, for members shown under a parent. */
    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    /** Number of the member this one was derived from (a currency or a copy), if any. */
    public String getOriNum() {
        return oriNum;
    }

    public void setOriNum(String oriNum) {
        this.oriNum = oriNum;
    }
}
