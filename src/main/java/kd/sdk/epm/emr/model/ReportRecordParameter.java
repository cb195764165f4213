/*
 * Serializable bean for one report record: nullable Long ids for the record, its model, template
 * and business domain, plus a map from dimension key to member id.
 */
package kd.sdk.epm.emr.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The report record an extension is told about: model, template, business domain and the member id of each of its dimensions. */
public class ReportRecordParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long modelId;
    private Long templateId;
    private Long bizDomainId;
    /**
     * Has no setter: the map starts empty and getDimMemIdMap returns the live map, so callers fill
     * it in place.
     */
    private Map<String, Long> dimMemIdMap = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(Long bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    public Map<String, Long> getDimMemIdMap() {
        return dimMemIdMap;
    }
}
