/*
 * Describes a set of reports to open in one page: the model, the main dimension, the fixed record
 * dimension members and one pair per tab. Subclasses decide through isSortByTemplate,
 * getTemplatePK and getMainEntityPK whether a pair's first element is a template or a main
 * dimension member. The methods here build tab keys, the naming entity and the main member filter
 * from those answers. Pairs, the record dimension map and the id list only grow; nothing here
 * removes from them.
 */
package kd.epm.emr.business.report.postman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Pair;

/**
 * What the report page is sent to open: the model, the main dimension, the fixed record dimension
 * members, and one pair per tab (template or main member first, then the report record id or null).
 * Tabs are sorted (named) by template or by main dimension member.
 */
public abstract class AbstractReportPostman implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final long modelId;
    protected String mainDimNum;
    /**
     * Tabs in add order; the first pair is the tab selected first.
     */
    private final List<Pair<Object, Object>> pairs = new ArrayList<>();
    /**
     * Linked, so getOtherDimInfo joins members in insertion order; putting a dimension again
     * replaces its member but keeps its place.
     */
    private final Map<String, Long> reportRecordDimMap = new LinkedHashMap<>();
    private final List<Long> reportListId = new ArrayList<>();
    /**
     * Template id to the main dimension noted for it; TemplateReportPostman.getMainDimNum reads
     * it.
     */
    private final Map<Object, String> templateMainDims = new HashMap<>();

    protected AbstractReportPostman(long modelId, String mainDimNum) {
        this.modelId = modelId;
        this.mainDimNum = mainDimNum;
    }

    /** Whether the reports are sorted by template: one template, its tabs the main dimension members (named from the
     * member entity); else the tabs are templates (named from emr_templateentity). */
    public abstract boolean isSortByTemplate();

    /** The template of a tab (the postman's own template when the pair is null). */
    public abstract Object getTemplatePK(Pair<Object, Object> pair);

    /** The main dimension member of a tab (the postman's own member when the pair is null). */
    public abstract Object getMainEntityPK(Pair<Object, Object> pair);

    public long getModelId() { return modelId; }
    public String getMainDimNum() { return mainDimNum; }
    public void setMainDimNum(String mainDimNum) { this.mainDimNum = mainDimNum; }
    public List<Pair<Object, Object>> getPairs() { return pairs; }
    public Map<String, Long> getReportRecordDimMap() { return reportRecordDimMap; }
    public List<Long> getReportListId() { return reportListId; }

    public void addPair(Object key, Object reportId) {
        pairs.add(Pair.onePair(key, reportId));
    }

    public void addSingleReportRecordDim(String dimNum, Long memberId) {
        // A null dimension is dropped; a null member is stored and prints as "null" in
        // getOtherDimInfo.
        if (dimNum != null) {
            reportRecordDimMap.put(dimNum, memberId);
        }
    }

    public void addReportListId(Long id) {
        reportListId.add(id);
    }

    public void addTemplateToMainDimMap(Object templateId, String dimNum) {
        templateMainDims.put(templateId, dimNum);
    }

    public Map<Object, String> getTemplateMainDims() { return templateMainDims; }

    /** The template whose tab is selected first: the first tab's. */
    public Object getSelectTemplateId() {
        // With no pairs the subclass's fallback is used, which can be null.
        return pairs.isEmpty() ? getTemplatePK(null) : getTemplatePK(pairs.get(0));
    }

    /** The id the tab is named by: its template or its main member. */
    public Object querySortPrimaryPK(Pair<Object, Object> pair) {
        // When sorting by template, all tabs share one template and differ only by member, so the
        // member names the tab.
        return isSortByTemplate() ? getMainEntityPK(pair) : getTemplatePK(pair);
    }

    /** "template|main member|other record members": tabs of the same report share the first two parts. */
    public String getTabKey(Pair<Object, Object> pair) {
        // Example: template 10, member 20 and other record members 3 and 4 give "10|20|3_4"; a
        // null part prints as "null".
        return getTemplatePK(pair) + "|" + getMainEntityPK(pair) + "|" + getOtherDimInfo();
    }

    /** The entity the tab names come from. */
    public String getFormEntityNumber() {
        return isSortByTemplate() ? EpbsThreadCache.getMemberTreeModelByDimNum(modelId, mainDimNum) : "emr_templateentity";
    }

    /** Puts the tab's main dimension member into its filters. */
    public void fillMainEntityToReportTabInfo(ReportTabInfo tabInfo, Pair<Object, Object> pair) {
        Object id = getMainEntityPK(pair);
        // Nothing is added when there is no main dimension, as with template postmen, or no
        // member.
        if (mainDimNum == null || id == null) {
            return;
        }
        // The id's text must parse as a long, else NumberFormatException is thrown.
        MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, mainDimNum, Long.valueOf(id.toString()));
        ReportRecordDimMember m = mb == null ? null : ReportRecordDimMember.loadReportRecordDimMember(mb, modelId);
        if (m != null) {
            tabInfo.putFilter(mainDimNum, m);
        }
    }

    /** The members of the record dimensions other than the main one, joined by "_". */
    public String getOtherDimInfo() {
        StringBuilder sb = new StringBuilder();
        reportRecordDimMap.forEach((k, v) -> {
            // The main dimension is skipped because its member already sits in the key's second
            // part.
            if (!k.equals(mainDimNum)) {
                // The separator goes only between items, so there is no leading "_".
                sb.append(sb.length() == 0 ? "" : "_").append(v);
            }
        });
        return sb.toString();
    }
}
