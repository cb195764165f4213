/*
 * Serializable counterpart of the dimension request, with a form id in place of the mutil flag:
 * the model, the dimension and the members returned. The ids are boxed and stay null until set.
 */
package kd.epm.emr.business.analysis.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelDimExtendOpenResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private String formId;
    private Long dimId;
    /**
     * Starts empty, so a result with no chosen members reads as an empty list rather than null,
     * unless setMembers(null) is used.
     */
    private List<MemberDisplayInfo> members = new ArrayList<>();

    public ModelDimExtendOpenResult() {
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }
}
