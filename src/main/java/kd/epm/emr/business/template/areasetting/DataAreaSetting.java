/*
 * Holds everything one data area of a template sheet needs: its range and first range, business
 * model, page and viewpoint entries, row and column dimensions and headers, an optional relation
 * area and its float ranges. Setting rowdims or coldims, or calling refresh when headers exist,
 * rebuilds rowColDims as row dimensions followed by column dimensions. Setting relationAreaInfo
 * makes the area a relation area, which changes what getSelectFields and isRelationListMode
 * return. Float ranges are stored as offsets inside the area, so getFloatRange resolves them
 * against areaRange and refresh drops those the area no longer reaches.
 */
package kd.epm.emr.business.template.areasetting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.enums.StyleTypeEnum;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.common.util.RangeModel;

/** A data area of a template sheet. */
public class DataAreaSetting implements IDataAreaSetting {
    private static final long serialVersionUID = 1L;
    /**
     * Fixed at construction, so it identifies the area while the range text changes.
     */
    private final String areaRangeId;
    private String areaRange;
    /**
     * The first range set, recorded once by setAreaRange; later range changes leave it alone
     * unless setOriginalAreaRange overwrites it.
     */
    private String originalAreaRange;
    private final List<kd.epm.emr.business.template.model.SequenceInfo> sequenceInfos = new ArrayList<>();
    private Long bizModelId;
    private String bizModelNum;
    private StyleTypeEnum styleType;
    private DataAreaUsageEnum usage;
    private FilterView filterView;
    private final List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
    private final List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>();
    /**
     * Rebuilt from rowdims and coldims by their setters and by refresh, but it can also be set
     * directly.
     */
    private List<String> rowColDims = new ArrayList<>();
    private List<String> rowdims = new ArrayList<>();
    private List<String> coldims = new ArrayList<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    private RelationAreaInfo relationAreaInfo;
    /**
     * Row and column floats are kept apart; setFloatInfos stamps each entry with the matching
     * FloatTypeEnum.
     */
    private List<IFloatInfo> rowFloatInfos = new ArrayList<>();
    private List<IFloatInfo> colFloatInfos = new ArrayList<>();

    public DataAreaSetting(String areaRangeId) {
        this.areaRangeId = areaRangeId;
    }

    public String getAreaRangeId() { return areaRangeId; }
    public String getAreaRange() { return areaRange; }
    public void setAreaRange(String areaRange) {
        // Only the first non-null range is recorded as the original. Passing null while none is
        // recorded leaves it null, so the next call records instead.
        if (originalAreaRange == null) {
            originalAreaRange = areaRange;
        }
        this.areaRange = areaRange;
    }

    /**
     * Falls back to the current range when no original was recorded.
     */
    public String getOriginalAreaRange() { return originalAreaRange == null ? areaRange : originalAreaRange; }
    public void setOriginalAreaRange(String range) { originalAreaRange = range; }
    public List<kd.epm.emr.business.template.model.SequenceInfo> getSequenceInfos() { return sequenceInfos; }

    public String getAreaRangeStart() {
        // Returns the text before the first colon: "B3:F10" gives "B3", and a range without a
        // colon is returned whole.
        return areaRange == null ? null : areaRange.split(":")[0];
    }

    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public String getBizModelNum() { return bizModelNum; }
    public void setBizModelNum(String bizModelNum) { this.bizModelNum = bizModelNum; }
    public StyleTypeEnum getStyleType() { return styleType; }
    public void setStyleType(StyleTypeEnum styleType) { this.styleType = styleType; }
    public DataAreaUsageEnum getUsage() { return usage; }
    public void setUsage(DataAreaUsageEnum usage) { this.usage = usage; }

    public FilterView getFilterView() {
        // Created on first access, so this getter never returns null and edits land on the stored
        // instance.
        if (filterView == null) {
            filterView = new FilterView();
        }
        return filterView;
    }

    public void setFilterView(FilterView filterView) { this.filterView = filterView; }
    public List<IPageDimensionEntry> getPagemembentry() { return pagemembentry; }
    public void addPagemembentry(IPageDimensionEntry entry) { pagemembentry.add(entry); }
    public List<IViewPointDimensionEntry> getAreaViewpointmembentry() { return areaViewpointmembentry; }
    public void addAreaViewpointmembentry(IViewPointDimensionEntry entry) { areaViewpointmembentry.add(entry); }

    public List<String> getCommonPageDims() {
        // Only entries flagged common, in entry order.
        return pagemembentry.stream().filter(IPageDimensionEntry::isCommon).map(IPageDimensionEntry::getNumber).collect(Collectors.toList());
    }

    /**
     * True when a page entry with this number has a VAR-typed member, a viewpoint entry with this
     * number has a VAR-typed member, or a row or column header with this number has a VAR-typed
     * header object. Null members and header objects are skipped, and the search stops at the
     * first hit.
     */
    public boolean hasVar(String dimOrFieldNum) {
        String var = kd.epm.emr.business.template.quote.QuoteTypeEnum.VAR.getValue();
        for (IPageDimensionEntry p : pagemembentry) {
            if (dimOrFieldNum.equals(p.getNumber()) && p.getMembers().stream().anyMatch(m -> var.equals(m.getType()))) {
                return true;
            }
        }
        for (IViewPointDimensionEntry v : areaViewpointmembentry) {
            if (dimOrFieldNum.equals(v.getNumber()) && v.getMember() != null && var.equals(v.getMember().getType())) {
                return true;
            }
        }
        // Both header lists are copied into a new list, so the stored lists are not changed.
        List<IHeaderInfo> headers = new ArrayList<>(rowHeaders);
        headers.addAll(colHeaders);
        for (IHeaderInfo h : headers) {
            if (dimOrFieldNum.equals(h.getNumber()) && h.getHeaderObjects().stream().anyMatch(o -> o != null && var.equals(o.getType()))) {
                return true;
            }
        }
        return false;
    }

    public List<String> getFilterDims() {
        return pagemembentry.stream().filter(IPageDimensionEntry::isFilterDim).map(IPageDimensionEntry::getNumber).collect(Collectors.toList());
    }

    /** The row and column dimensions: as the area design page ranks them, then the rows' and the columns' once these are set. */
    public List<String> getRowColDims() { return rowColDims; }
    /**
     * Null becomes an empty list, so the getter never returns null; the given list itself is
     * stored, so later changes to it show through.
     */
    public void setRowColDims(List<String> dims) { rowColDims = dims == null ? new ArrayList<>() : dims; }
    public List<String> getRowdims() { return rowdims; }
    public void setRowdims(List<String> dims) {
        rowdims = dims == null ? new ArrayList<>() : dims;
        // Setting either side rebuilds rowColDims as rows then columns, which replaces any order
        // given through setRowColDims.
        syncRowColDims();
    }
    public List<String> getColdims() { return coldims; }
    public List<String> getColdims(boolean create) { return coldims; }
    public void setColdims(List<String> dims) {
        coldims = dims == null ? new ArrayList<>() : dims;
        syncRowColDims();
    }

    private void syncRowColDims() {
        // A fresh list each time, so rowColDims never shares a list with rowdims or coldims.
        List<String> all = new ArrayList<>(rowdims);
        all.addAll(coldims);
        rowColDims = all;
    }
    public List<IHeaderInfo> getRowHeaders() { return rowHeaders; }
    public void setRowHeaders(List<IHeaderInfo> headers) { rowHeaders = headers == null ? new ArrayList<>() : headers; }
    public List<IHeaderInfo> getColHeaders() { return colHeaders; }
    public void setColHeaders(List<IHeaderInfo> headers) { colHeaders = headers == null ? new ArrayList<>() : headers; }

    /**
     * A null types set means no include filter, and a null excludeTypes means no exclusion. With
     * both sets, a header must be in types and not in excludeTypes. The result is a new list.
     */
    public List<IHeaderInfo> getFilterHeaders(Set<String> types, Set<String> excludeTypes, boolean isRow) {
        return (isRow ? rowHeaders : colHeaders).stream()
                .filter(h -> types == null || types.contains(h.getType()))
                .filter(h -> excludeTypes == null || !excludeTypes.contains(h.getType()))
                .collect(Collectors.toList());
    }

    /**
     * The fields the area uses. For a relation area: its page fields, viewpoint fields, row/column fields and
     * metric fields (every enabled field of the relation model must be one of them: a cross area's metrics are
     * fields of its model as a list area's columns are, toListMode turns them into columns); for a
     * multidimensional area its row/column dimensions.
     */
    public List<String> getSelectFields(boolean withMetrics) {
        if (isRelation()) {
            // A LinkedHashSet drops duplicates and keeps first-appearance order: page fields, then
            // viewpoint fields, then the relation's row and column fields.
            java.util.LinkedHashSet<String> fields = new java.util.LinkedHashSet<>();
            for (kd.epm.emr.business.template.pagedim.IPageDimensionEntry pe : pagemembentry) {
                // A relation field, or an entry without a dimension, contributes its own number;
                // any other entry contributes its dimension's number.
                String n = pe.isRelationField() || pe.getDimension() == null ? pe.getNumber() : pe.getDimension().getNumber();
                if (n != null) {
                    fields.add(n);
                }
            }
            for (kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry ve : areaViewpointmembentry) {
                if (ve.getNumber() != null) {
                    fields.add(ve.getNumber());
                }
            }
            fields.addAll(relationAreaInfo.getRowColFields(true));
            return new ArrayList<>(fields);
        }
        // For a multidimensional area this is a copy of rowColDims, so callers can change it
        // freely.
        return new ArrayList<>(rowColDims);
    }

    /**
     * Removes the numbers from every dimension list and drops the headers carrying them; for a
     * relation area it also removes them from the relation's rows, columns and metrics.
     */
    public void removeRowCols(Set<String> numbers) {
        rowColDims.removeAll(numbers);
        rowdims.removeAll(numbers);
        coldims.removeAll(numbers);
        rowHeaders.removeIf(h -> numbers.contains(h.getNumber()));
        colHeaders.removeIf(h -> numbers.contains(h.getNumber()));
        if (relationAreaInfo != null) {
            relationAreaInfo.getRows().removeAll(numbers);
            relationAreaInfo.getCols().removeAll(numbers);
            relationAreaInfo.getMetrics().removeAll(numbers);
        }
    }

    public boolean isRelation() { return relationAreaInfo != null; }

    public boolean isRelationListMode() {
        // A relation area with no row fields is in list mode; a non-relation area never is.
        return isRelation() && relationAreaInfo.getRows().isEmpty();
    }

    public RelationAreaInfo getRelationAreaInfo() { return relationAreaInfo; }
    public void setRelationAreaInfo(RelationAreaInfo relationAreaInfo) { this.relationAreaInfo = relationAreaInfo; }

    public List<IFloatInfo> getFloatInfos() {
        // A new list with row floats before column floats, so changes to it do not reach the
        // stored lists, whereas getFloatInfos(boolean) returns a stored list itself.
        List<IFloatInfo> all = new ArrayList<>(rowFloatInfos);
        all.addAll(colFloatInfos);
        return all;
    }

    public List<IFloatInfo> getFloatInfos(boolean isRow) { return isRow ? rowFloatInfos : colFloatInfos; }

    public void setFloatInfos(List<IFloatInfo> floatInfos, boolean isRow) {
        // The input is copied and null becomes empty. Every entry's float type is then overwritten
        // to match isRow, so an info moved to the other side changes type.
        List<IFloatInfo> list = floatInfos == null ? new ArrayList<>() : new ArrayList<>(floatInfos);
        list.forEach(f -> f.setFloatType(isRow ? FloatTypeEnum.ROW : FloatTypeEnum.COL));
        if (isRow) {
            rowFloatInfos = list;
        } else {
            colFloatInfos = list;
        }
    }

    public List<IFloatInfo> getRowColFloatInfos() { return getFloatInfos(); }

    public boolean hasFloat(Boolean isRow) { return !getFloatInfos(isRow).isEmpty(); }

    public FloatTypeEnum getFloatOnWhere() {
        boolean row = hasFloat(true), col = hasFloat(false);
        // Floats on both sides give ROWCOL, one side gives ROW or COL, and none gives NONE.
        return row && col ? FloatTypeEnum.ROWCOL : row ? FloatTypeEnum.ROW : col ? FloatTypeEnum.COL : FloatTypeEnum.NONE;
    }

    public RangeModel getFloatRange(IFloatInfo f) {
        // Offsets count from the area's start. A column float spans columns start + col_offset to
        // start + max(col_offset, colEnd_offset) over all the area's rows: an area starting at
        // column 2 with offsets 1 and 3 spans columns 3 to 5, and offsets 4 and 2 give the single
        // column 6. Any other type, ROW included, is resolved the same way as rows over all
        // columns.
        RangeModel area = new RangeModel(areaRange);
        if (f.getFloatType() == FloatTypeEnum.COL) {
            int end = Math.max(f.getCol_offset(), f.getColEnd_offset());
            return new RangeModel(area.getX_start() + f.getCol_offset(), area.getX_start() + end, area.getY_start(), area.getY_end());
        }
        int end = Math.max(f.getRow_offset(), f.getRowEnd_offset());
        return new RangeModel(area.getX_start(), area.getX_end(), area.getY_start() + f.getRow_offset(), area.getY_start() + end);
    }

    public boolean headerHasSetFloat() { return headerHasSetFloat(true) || headerHasSetFloat(false); }

    /**
     * True as soon as any non-null header object on that side is marked float.
     */
    public boolean headerHasSetFloat(boolean isRow) {
        for (IHeaderInfo h : isRow ? rowHeaders : colHeaders) {
            for (IHeaderObject o : h.getHeaderObjects()) {
                if (o != null && o.isFloat()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every fixed (viewpoint) dimension of the area has its member (or field value): the area can be refreshed on its own. */
    public boolean isCompleteFixDim() {
        // Each viewpoint entry needs a member or a field scope; an area with no viewpoint entries
        // counts as complete.
        return areaViewpointmembentry.stream().allMatch(v -> v.getMember() != null || v.getFieldScope() != null);
    }

    public void refresh() {
        // Only when headers exist are the dimension lists rebuilt from header numbers, rows then
        // columns; with no headers the stored lists stay as they are.
        if (!rowHeaders.isEmpty() || !colHeaders.isEmpty()) {
            rowdims = rowHeaders.stream().map(IHeaderInfo::getNumber).collect(Collectors.toList());
            coldims = colHeaders.stream().map(IHeaderInfo::getNumber).collect(Collectors.toList());
            syncRowColDims();
        }
        if (areaRange != null) {
            RangeModel area = new RangeModel(areaRange);
            // Drops floats whose start offset falls outside the area: an area 5 rows tall keeps
            // row offsets 0 to 4 and drops 5 or more. End offsets are not checked.
            rowFloatInfos.removeIf(f -> f.getRow_offset() > area.getRowSize() - 1);
            colFloatInfos.removeIf(f -> f.getCol_offset() > area.getColSize() - 1);
        }
    }

    /** One float range of the area. */
    public static class FloatInfo implements IFloatInfo {
        private static final long serialVersionUID = 1L;
        private FloatTypeEnum floatType = FloatTypeEnum.ROW;
        private int rowOffset;
        private int rowEndOffset;
        private int colOffset;
        private int colEndOffset;
        private final FloatPartition partition = new FloatPartition();
        private FloatParameterSetting floatParameterSetting;
        private List<SortDiminfo> sortDimInfos;
        private Integer top;
        private boolean blockFloat;

        public FloatTypeEnum getFloatType() { return floatType; }
        public void setFloatType(FloatTypeEnum floatType) { this.floatType = floatType; }
        public int getRow_offset() { return rowOffset; }
        public void setRow_offset(int offset) { rowOffset = offset; }
        public int getRowEnd_offset() { return rowEndOffset; }
        public void setRowEnd_offset(int offset) { rowEndOffset = offset; }
        public int getCol_offset() { return colOffset; }
        public void setCol_offset(int offset) { colOffset = offset; }
        public int getColEnd_offset() { return colEndOffset; }
        public void setColEnd_offset(int offset) { colEndOffset = offset; }
        public FloatPartition getPartition() { return partition; }
        public FloatParameterSetting getFloatParameterSettingInfo() { return floatParameterSetting; }
        public void setFloatParameterSettingInfo(FloatParameterSetting setting) { floatParameterSetting = setting; }
        public List<SortDiminfo> getSortDimInfos() { return sortDimInfos; }
        public void setSortDimInfos(List<SortDiminfo> sortDimInfos) { this.sortDimInfos = sortDimInfos; }
        public Integer getTop() { return top; }
        public void setTop(Integer top) { this.top = top; }
        /**
         * Counts as a block float when the flag is set or when its partition holds more than one
         * row or column scope.
         */
        public boolean isBlockFloat() { return blockFloat || partition.getRowColScopeInfos().size() > 1; }
        public void setBlockFloat(boolean blockFloat) { this.blockFloat = blockFloat; }

        public boolean isShowAll() {
            // False when no float parameter setting has been set.
            return floatParameterSetting != null && floatParameterSetting.isShowAll();
        }

        public Map<String, IScopeInfo> groupFloatDimSetting() {
            // Keys the float scopes by their dimension's number, or by the scope's own number when
            // no dimension is attached, in partition order. A later scope with the same key
            // replaces the value but keeps the first position.
            Map<String, IScopeInfo> map = new LinkedHashMap<>();
            for (IScopeInfo s : partition.getRowColScopeInfos()) {
                if (s.isFloat()) {
                    String key = s.getRowColDimensionEntry() != null && s.getRowColDimensionEntry().getDimension() != null
                            ? s.getRowColDimensionEntry().getDimension().getNumber() : s.getNumber();
                    map.put(key, s);
                }
            }
            return map;
        }
    }

}
