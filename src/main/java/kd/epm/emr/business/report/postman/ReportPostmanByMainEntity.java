/*
 * Reports of one main dimension member with one tab per template. A pair's first element is a
 * template id, and the member is the same for every tab. isSortByTemplate is false, so tabs are
 * named from emr_templateentity.
 */
package kd.epm.emr.business.report.postman;

import kd.epm.epbs.common.util.Pair;

/** The reports of one main dimension member: one tab per template (pairs: template, report record). */
public class ReportPostmanByMainEntity extends AbstractReportPostman {
    private static final long serialVersionUID = 1L;
    private final Long mainDimId;

    public ReportPostmanByMainEntity(long modelId, String mainDimNum, long mainDimId) {
        super(modelId, mainDimNum);
        this.mainDimId = mainDimId;
    }

    @Override
    public boolean isSortByTemplate() { return false; }

    @Override
    public Object getTemplatePK(Pair<Object, Object> pair) {
        // For a null pair this falls back to the first tab's template, or to null when there are
        // no tabs.
        return pair != null ? pair.p1 : getPairs().isEmpty() ? null : getPairs().get(0).p1;
    }

    @Override
    public Object getMainEntityPK(Pair<Object, Object> pair) { return mainDimId; }
}
