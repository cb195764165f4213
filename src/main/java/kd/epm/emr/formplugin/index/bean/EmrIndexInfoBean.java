/*
 * Carries the settings of one index entry as a plain serializable holder. It holds a point string
 * and ids for the business model, model, template and valFeildId. It also holds page dimension and
 * pagemembentry string lists, a relation member list, and two string-keyed maps of
 * EmrIndexMemberScopeBean. There is no logic or validation, and every field starts null. Each
 * setter stores the given reference and each getter returns it unchanged, so callers share any
 * list or map they pass in.
 */
package kd.epm.emr.formplugin.index.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Java serialization of an instance succeeds only if the List and Map implementations and the
 * EmrIndexMemberScopeBean values actually stored are serializable too.
 */
public class EmrIndexInfoBean implements Serializable {

    private String point;
    private Long bizModelId;
    private Long modelId;
    private List<String> pageDims;
    /**
     * Keyed by string, with a member scope bean as each value; nothing in this class checks or
     * fills the keys.
     */
    private Map<String,EmrIndexMemberScopeBean> viewpointmembentry;
    //关联维度
    private List<EmrIndexMemberScopeBean> relationMembers;
    private List<String> pagemembentry;
    private Long templateId;
    private Long valFeildId;

    private Map<String,EmrIndexMemberScopeBean> rcDimMemMap;

    public Long getValFeildId() {
        return valFeildId;
    }

    public void setValFeildId(Long valFeildId) {
        this.valFeildId = valFeildId;
    }

    public List<EmrIndexMemberScopeBean> getRelationMembers() {
        return relationMembers;
    }

    public void setRelationMembers(List<EmrIndexMemberScopeBean> relationMembers) {
        this.relationMembers = relationMembers;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<String> getPageDims() {
        return pageDims;
    }

    public void setPageDims(List<String> pageDims) {
        this.pageDims = pageDims;
    }

    public List<String> getPagemembentry() {
        return pagemembentry;
    }

    public void setPagemembentry(List<String> pagemembentry) {
        this.pagemembentry = pagemembentry;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Map<String, EmrIndexMemberScopeBean> getViewpointmembentry() {
        return viewpointmembentry;
    }

    public void setViewpointmembentry(Map<String, EmrIndexMemberScopeBean> viewpointmembentry) {
        this.viewpointmembentry = viewpointmembentry;
    }


    public Map<String, EmrIndexMemberScopeBean> getRcDimMemMap() {
        return rcDimMemMap;
    }

    public void setRcDimMemMap(Map<String, EmrIndexMemberScopeBean> rcDimMemMap) {
        this.rcDimMemMap = rcDimMemMap;
    }
}
