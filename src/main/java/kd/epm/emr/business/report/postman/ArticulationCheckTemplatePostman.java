/*
 * One template opened from an articulation check. templateId is kept beside the pairs, which this
 * class never fills, so whoever creates it adds the tab's pair.
 */
package kd.epm.emr.business.report.postman;

/** A template opened from an articulation check: one tab for that template. */
public class ArticulationCheckTemplatePostman extends TemplateReportPostman {
    private static final long serialVersionUID = 1L;
    private final Long templateId;

    public ArticulationCheckTemplatePostman(long modelId, Long templateId) {
        super(modelId);
        this.templateId = templateId;
    }

    public Long getTemplateId() { return templateId; }
}
