/*
 * Serializable holder of the model id and domain id that scope the selection page; both are null
 * until set.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

/** Model and domain the rule task selection page works in. */
public class RuleTaskCustomContext implements Serializable {
    private Long modelId;
    private Long domainId;


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }
}
