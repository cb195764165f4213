/*
 * Templates opened as reports without a record. Each pair is a template id with a null record,
 * there is no main dimension member, and the postman's own main dimension starts as null.
 */
package kd.epm.emr.business.report.postman;

import kd.epm.epbs.common.util.Pair;

/** Templates opened as reports without a record (template query): one tab per template (pairs: template, null). */
public class TemplateReportPostman extends AbstractReportPostman {
    private static final long serialVersionUID = 1L;

    public TemplateReportPostman(long modelId) {
        super(modelId, null);
    }

    /** The suffix of the page id of a template opened as a report. */
    public static String getSuffix() { return "template"; }

    /** The main dimension a template's tab was opened with (the postman's own when none was noted). */
    public String getMainDimNum(Object templateId) {
        String dim = getTemplateMainDims().get(templateId);
        // Falls back to the field, which stays null unless setMainDimNum was called.
        return dim == null ? mainDimNum : dim;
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
    public Object getMainEntityPK(Pair<Object, Object> pair) { return null; }
}
