/*
 * Identifies the model an input refers to by two ids, modelId and emrBizModel. Both are boxed
 * Longs, so either can be null when the object is built with the no-argument constructor.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;

public class ModelExtendInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long emrBizModel;

    public ModelExtendInfo() {
    }

    public ModelExtendInfo(Long modelId, Long emrBizModel) {
        this.modelId = modelId;
        this.emrBizModel = emrBizModel;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEmrBizModel() {
        return emrBizModel;
    }

    public void setEmrBizModel(Long emrBizModel) {
        this.emrBizModel = emrBizModel;
    }
}
