/*
 * Serializable request like the dimension one, but keyed by a ModelExtendInfo and a field id
 * instead of model and dimension ids; it carries the mutil flag and the members already chosen.
 * ModelExtendOpenResult mirrors it and adds a form id.
 */
package kd.epm.emr.business.analysis.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendInfo;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelExtendOpenRequst implements Serializable {
    private static final long serialVersionUID = 1L;
    private ModelExtendInfo displayInfo;
    private Long fieldId;
    private boolean mutil;
    /**
     * Starts empty; a null from setMembers is tolerated by convertByMemberDisplayInfo, which then
     * returns an empty map.
     */
    private List<MemberDisplayInfo> members = new ArrayList<>();

    public ModelExtendOpenRequst() {
    }

    public ModelExtendInfo getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(ModelExtendInfo displayInfo) {
        this.displayInfo = displayInfo;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isMutil() {
        return mutil;
    }

    public void setMutil(boolean mutil) {
        this.mutil = mutil;
    }

    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }
}
