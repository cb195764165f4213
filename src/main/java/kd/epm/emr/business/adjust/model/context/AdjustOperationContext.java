/*
 * Carries the ids that an adjustment operation runs under as one serializable object, along with a
 * free-form data object and a string-keyed property map for whatever else a page passes along.
 * Only the model id is set at construction. The other ids start as null and are filled by setters,
 * so readers must allow for null. operationPerm starts as true, so an operation counts as
 * permitted until a caller clears it.
 */
package kd.epm.emr.business.adjust.model.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.common.adjust.enums.AdjustSrcPageControlEnum;

/** What an adjustment operation runs under: model, business model, main members and the page's extras. */
public class AdjustOperationContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long bizModelId;
    private Long sceneId;
    private Long fyId;
    private Long periodId;
    private Long entityDimId;
    private Long entityViewId;
    private Object data;
    private boolean operationPerm = true;
    private AdjustSrcPageControlEnum srcPage;
    /**
     * In this HashMap, getProperty returns null both for an absent key and for a key stored with a
     * null value. setProperty on an existing key replaces its value.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public AdjustOperationContext(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() { return modelId; }
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public Long getSceneId() { return sceneId; }
    public void setSceneId(Long sceneId) { this.sceneId = sceneId; }
    public Long getFyId() { return fyId; }
    public void setFyId(Long fyId) { this.fyId = fyId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public Long getEntityDimId() { return entityDimId; }
    public void setEntityDimId(Long entityDimId) { this.entityDimId = entityDimId; }
    public Long getEntityViewId() { return entityViewId; }
    public void setEntityViewId(Long entityViewId) { this.entityViewId = entityViewId; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public boolean isOperationPerm() { return operationPerm; }
    public void setOperationPerm(boolean operationPerm) { this.operationPerm = operationPerm; }
    public AdjustSrcPageControlEnum getSrcPage() { return srcPage; }
    public void setSrcPage(AdjustSrcPageControlEnum srcPage) { this.srcPage = srcPage; }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
