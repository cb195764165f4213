/*
 * Reports of one template with one tab per main dimension member. A pair's first element is a
 * member id, and the template is the same for every tab. isSortByTemplate is true, so tabs are
 * named from the main dimension's member entity.
 */
package kd.epm.emr.business.report.postman;

import kd.epm.epbs.common.util.Pair;

/** The reports of one template: one tab per main dimension member (pairs: member, report record). */
public class ReportPostmanByTemplate extends AbstractReportPostman {
    private static final long serialVersionUID = 1L;
    private final Long templateId;

    public ReportPostmanByTemplate(long modelId, long templateId, String mainDimNum) {
        super(modelId, mainDimNum);
        this.templateId = templateId;
    }

    @Override
    public boolean isSortByTemplate() { return true; }

    @Override
    public Object getTemplatePK(Pair<Object, Object> pair) { return templateId; }

    @Override
    public Object getMainEntityPK(Pair<Object, Object> pair) {
        // For a null pair this falls back to the first tab's member, or to null when there are no
        // tabs.
        return pair != null ? pair.p1 : getPairs().isEmpty() ? null : getPairs().get(0).p1;
    }
}
