/*
 * Holds the state of one report tab across requests: the report or template shown, the selected
 * cell, a copy of the tab's report list row, the page filters and the paging of its areas. The
 * setters of the list row fields mark the row as changed, and isModifiedReportListRecord with
 * getListRecordInfo lets the caller send that row back to the list. Shared filters and per-area
 * filters are kept apart and merged when read.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.common.template.ReportRecordDimMember;

/** One report tab of the report page: the report it shows, its page filters and where the user was. */
public class ReportTabInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Key, name and model type are fixed at creation; the report and template ids may be replaced
     * later.
     */
    private final String tabKey;
    private final String tabName;
    /**
     * Held as Object: the constructor takes any value, the setters only a Long.
     */
    private Object reportId;
    private Object templateId;
    private final ReportModelTypeEnum modelType;
    private boolean selected;
    /**
     * Row and column of the selected cell, both 0 until setSelectCell is called.
     */
    private int selectRow;
    private int selectCol;
    /**
     * 0 means the tab has no report list row; isModifiedReportListRecord relies on it.
     */
    private long reportListId;
    private long reportListRptId;
    private long reportListModifier;
    private Date reportListModifytime;
    private String reportListStatus;
    /** The report list row of this tab changed (status, modifier...) and the list should show it. */
    private boolean modifiedReportListRecord;
    private final Map<String, ReportRecordDimMember> filters = new LinkedHashMap<>();
    private final Map<String, ReportRecordDimMember> areaFilters = new LinkedHashMap<>();
    /**
     * Starts empty, so a new tab has no current area.
     */
    private MultiAreaPageResult multiAreaPageResult = new MultiAreaPageResult();

    public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId, ReportModelTypeEnum modelType) {
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.reportId = reportId;
        this.templateId = templateId;
        this.modelType = modelType;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public Object getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public ReportModelTypeEnum getModelType() {
        return modelType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSelectCell(int row, int col) {
        this.selectRow = row;
        this.selectCol = col;
    }

    public int getSelectRow() {
        return selectRow;
    }

    public int getSelectCol() {
        return selectCol;
    }

    public void setReportListId(Long reportListId) {
        // A null id is stored as 0, meaning no list row; unlike the other list setters this one
        // does not mark the row as changed.
        this.reportListId = reportListId == null ? 0L : reportListId;
    }

    public long getReportListId() {
        return reportListId;
    }

    public void setReportListRptId(long reportListRptId) {
        this.reportListRptId = reportListRptId;
        // Every other list-row setter raises the changed flag the same way; nothing in this class
        // clears it.
        modifiedReportListRecord = true;
    }

    public long getReportListRptId() {
        return reportListRptId;
    }

    public void setReportListModifier(long reportListModifier) {
        this.reportListModifier = reportListModifier;
        modifiedReportListRecord = true;
    }

    public long getReportListModifier() {
        return reportListModifier;
    }

    public void setReportListModifytime(Date reportListModifytime) {
        this.reportListModifytime = reportListModifytime;
        modifiedReportListRecord = true;
    }

    public Date getReportListModifytime() {
        return reportListModifytime;
    }

    public void setReportListStatus(String reportListStatus) {
        this.reportListStatus = reportListStatus;
        modifiedReportListRecord = true;
    }

    public String getReportListStatus() {
        return reportListStatus;
    }

    public boolean isModifiedReportListRecord() {
        // A change counts only when the tab has a list row, e.g. setReportListStatus("C") on a tab
        // whose list id is 0 still gives false.
        return modifiedReportListRecord && reportListId != 0L;
    }

    /** The report list row of this tab as the list shows it. */
    public Map<String, Object> getListRecordInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        // Each value is the one last set, or 0 or null for a setter never called.
        info.put("id", reportListId);
        info.put("report", reportListRptId);
        info.put("modifier", reportListModifier);
        info.put("modifytime", reportListModifytime);
        info.put("reportstatus", reportListStatus);
        return info;
    }

    /** A page dimension's chosen member, shared by all areas of the tab. */
    public void putFilter(String dimNumber, ReportRecordDimMember member) {
        // A second put for the same dimension replaces the member.
        filters.put(dimNumber, member);
    }

    /** A page dimension's chosen member of one area. */
    public void putAreaFilter(String key, ReportRecordDimMember member) {
        // Kept apart from the shared filters; a key here overrides a shared one with the same key
        // in getPageViewFilterCache.
        areaFilters.put(key, member);
    }

    public ReportRecordDimMember getFilterVal(String dimNumber) {
        ReportRecordDimMember member = filters.get(dimNumber);
        // Here the shared filter wins: the area filter is used only when no shared member is
        // stored under the key, the opposite order to getPageViewFilterCache.
        return member != null ? member : areaFilters.get(dimNumber);
    }

    /** The page filters of the tab, area filters overriding the shared ones. */
    public Map<String, ReportRecordDimMember> getPageViewFilterCache() {
        // Built fresh on each call; e.g. shared {year: A} and area {year: B} give {year: B}.
        Map<String, ReportRecordDimMember> all = new LinkedHashMap<>(filters);
        all.putAll(areaFilters);
        return all;
    }

    public MultiAreaPageResult getMultiAreaPageResult() {
        return multiAreaPageResult;
    }

    public void setMultiAreaPageResult(MultiAreaPageResult multiAreaPageResult) {
        // Replaces the whole paging state, and the value is stored as given, null included.
        this.multiAreaPageResult = multiAreaPageResult;
    }
}
