/*
 * Carries into the manual adjustment page what to open: the main member ids, the subject, a link
 * flag, the open status and free-form properties. A plain instance opens a new adjustment, with
 * pkId 0 and status ADDNEW. EditManualAdjustPostman sets a stored id and EDIT through the
 * protected setPkId and setOpenStatus. The head constructor copies the main members of an existing
 * head, so a new adjustment can start with the same keys.
 */
package kd.epm.emr.business.adjust.model.postman;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.epm.emr.business.adjust.model.AdjustManualModel;

/** Opens the manual adjustment page: model, main members, subject, the head's own values and how to open it. */
public class ManualAdjustPostman implements IAdjustPostman {
    private static final long serialVersionUID = 1L;
    /**
     * The value 0 rather than null marks that no stored adjustment is referenced. Only subclasses
     * and the package can change it, because setPkId is protected.
     */
    private Long pkId = 0L;
    private Long modelId;
    private Long bizModelId;
    private Long sceneId;
    private Long fyId;
    private Long periodId;
    private Long processId;
    private Long subjectTypeId;
    private Long belongSubjectId;
    private boolean link;
    private OperationStatus openStatus = OperationStatus.ADDNEW;
    private final Map<String, Object> properties = new HashMap<>();

    public ManualAdjustPostman() {
    }

    /** A postman for a new adjustment with the same main members as the head. */
    public ManualAdjustPostman(AdjustManualModel head) {
        this.modelId = head.getModelId();
        this.bizModelId = head.getBizModelId();
        this.sceneId = head.getScenarioId();
        this.fyId = head.getYearId();
        this.periodId = head.getPeriodId();
        this.processId = head.getProcessId();
        // The head's entity dimension id becomes the subject type id, and its belonging subject
        // becomes the subject id. pkId, link, open status and properties keep their defaults, so
        // the result opens a new adjustment.
        this.subjectTypeId = head.getEntityDimId();
        this.belongSubjectId = head.getBelongSubject();
    }

    public Long getPkId() { return pkId; }
    protected void setPkId(Long pkId) { this.pkId = pkId; }
    @Override
    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    @Override
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public Long getSceneId() { return sceneId; }
    public void setSceneId(Long sceneId) { this.sceneId = sceneId; }
    public Long getFyId() { return fyId; }
    public void setFyId(Long fyId) { this.fyId = fyId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public Long getProcessId() { return processId; }
    public void setProcessId(Long processId) { this.processId = processId; }
    public Long getSubjectTypeId() { return subjectTypeId; }
    public void setSubjectTypeId(Long subjectTypeId) { this.subjectTypeId = subjectTypeId; }
    public Long getBelongSubjectId() { return belongSubjectId; }
    public void setBelongSubjectId(Long belongSubjectId) { this.belongSubjectId = belongSubjectId; }
    public boolean isLink() { return link; }
    public void setLink(boolean link) { this.link = link; }
    public OperationStatus getOpenStatus() { return openStatus; }
    public void setOpenStatus(OperationStatus openStatus) { this.openStatus = openStatus; }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Merges rather than replaces: keys absent from values stay, a duplicate key takes the new
     * value, and null input leaves the map unchanged.
     */
    public void setProperties(Map<String, Object> values) {
        if (values != null) {
            properties.putAll(values);
        }
    }
}
