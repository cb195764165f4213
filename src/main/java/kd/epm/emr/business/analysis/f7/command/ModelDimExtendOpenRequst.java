/*
 * Serializable request naming a model and a dimension, with the mutil flag and the members already
 * chosen as MemberDisplayInfo. Such a member list is the input that convertByMemberDisplayInfo in
 * EMROpenF7Helper turns into the id-to-range preselection map.
 */
package kd.epm.emr.business.analysis.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelDimExtendOpenRequst implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long dimId;
    private boolean mutil;
    /**
     * Starts empty and keeps order, which the converter preserves in its LinkedHashMap.
     */
    private List<MemberDisplayInfo> members = new ArrayList<>();

    public ModelDimExtendOpenRequst() {
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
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
