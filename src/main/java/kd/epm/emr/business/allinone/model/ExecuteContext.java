/*
 * Carries the dimension ids that locate a merge run. All are fixed at construction except the
 * subject dimension id, which is set later and stays null until then.
 */
package kd.epm.emr.business.allinone.model;

import java.io.Serializable;

/** Where a merge task runs: model, domain, scenario, year and period, and the entity (subject) dimension. */
public class ExecuteContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final Long domainId;
    private final Long sceneId;
    private final Long yearId;
    private final Long periodId;
    /**
     * The constructor leaves this unset; MergeControlServiceHelper.checkCalculate needs it to look
     * up organisation members, so set it before that call.
     */
    private Long subjectDimId;

    public ExecuteContext(Long modelId, Long domainId, Long sceneId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.domainId = domainId;
        this.sceneId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getSubjectDimId() {
        return subjectDimId;
    }

    public void setSubjectDimId(Long subjectDimId) {
        this.subjectDimId = subjectDimId;
    }
}
