/*
 * Packs the ids of a manual adjustment head into a serializable value for the pages opened from an
 * adjustment. It is either built through the no-argument constructor and setters or copied from a
 * head in one step. Only the model, business model and source page have setters; the other ids
 * come from the head or stay null.
 */
package kd.epm.emr.business.adjust.model.param;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** What the bottom pages of an adjustment (trees, report picker) are opened with. */
public class AdjustParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long bizModelId;
    private Long sceneId;
    private Long fyId;
    private Long periodId;
    private Long processId;
    private Long entityDimId;
    private Long belongOrgId;
    private String sourceFormPage;
    private Map<Long, String> commonDimMemMap = new LinkedHashMap<>();

    public AdjustParam() {
    }

    /** The head's model, business model, main members, subject and common dimension members. */
    public AdjustParam(kd.epm.emr.business.adjust.model.AdjustManualModel head) {
        this.modelId = head.getModelId();
        this.bizModelId = head.getBizModelId();
        this.sceneId = head.getScenarioId();
        this.fyId = head.getYearId();
        this.periodId = head.getPeriodId();
        this.processId = head.getProcessId();
        this.entityDimId = head.getEntityDimId();
        this.belongOrgId = head.getBelongSubject();
        // A copy from a head always names the manual entry form as its source page, and
        // setSourceFormPage can change it afterwards.
        this.sourceFormPage = "emr_adjustoffset_manentry";
        // Each member value is stored as text through String.valueOf, so a null value becomes the
        // string "null". The LinkedHashMap keeps the order in which forEach visits the layout's
        // map.
        head.getRunningTimePageLayout().getCommonDimMemMap().forEach((k, v) -> this.commonDimMemMap.put(k, String.valueOf(v)));
    }

    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public Long getSceneId() { return sceneId; }
    public Long getFyId() { return fyId; }
    public Long getPeriodId() { return periodId; }
    public Long getProcessId() { return processId; }
    public Long getEntityDimId() { return entityDimId; }
    public Long getBelongOrgId() { return belongOrgId; }
    public String getSourceFormPage() { return sourceFormPage; }
    public void setSourceFormPage(String sourceFormPage) { this.sourceFormPage = sourceFormPage; }
    public Map<Long, String> getCommonDimMemMap() { return commonDimMemMap; }
}
