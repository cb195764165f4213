/*
 * Describes one data area of a template sheet as a single mutable object. It holds the cell range
 * the area covers, the business model it reads, its page and viewpoint dimension entries, the row
 * and column headers with their dimension lists, a relation setting and the float ranges. Helpers
 * such as DimPropertyHelper choose getRowHeaders or getColHeaders by a row flag. They parse
 * getAreaRange into a start row and column and write member objects into the chosen headers by
 * their position inside the area. The float and relation state decide whether the area is fully
 * fixed.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.enums.StyleTypeEnum;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.common.util.RangeModel;

/** A data area of a template sheet: its range, business model, page and viewpoint dimensions, row and column headers and floats. */
public interface IDataAreaSetting extends Serializable {
    String getAreaRangeId();
    /**
     * DimPropertyHelper parses this range text with CellArea and subtracts its first row or column
     * from a sheet cell, so header object positions are counted from the area's start.
     */
    String getAreaRange();
    /** The range the area had when it was last saved (before rows or columns moved it). */
    String getOriginalAreaRange();
    void setOriginalAreaRange(String range);
    /** The sequence-number cells of the area. */
    List<kd.epm.emr.business.template.model.SequenceInfo> getSequenceInfos();
    void setAreaRange(String areaRange);
    /** The first cell of the range, e.g. "B3". */
    String getAreaRangeStart();
    Long getBizModelId();
    void setBizModelId(Long bizModelId);
    String getBizModelNum();
    void setBizModelNum(String bizModelNum);
    StyleTypeEnum getStyleType();
    void setStyleType(StyleTypeEnum styleType);
    DataAreaUsageEnum getUsage();
    void setUsage(DataAreaUsageEnum usage);
    FilterView getFilterView();
    void setFilterView(FilterView filterView);

    List<IPageDimensionEntry> getPagemembentry();
    void addPagemembentry(IPageDimensionEntry entry);
    List<IViewPointDimensionEntry> getAreaViewpointmembentry();
    void addAreaViewpointmembentry(IViewPointDimensionEntry entry);
    List<String> getCommonPageDims();
    /** Whether a member of that dimension (or field) in the area is a variable. */
    boolean hasVar(String dimOrFieldNum);
    List<String> getFilterDims();

    List<String> getRowColDims();
    void setRowColDims(List<String> dims);
    List<String> getRowdims();
    void setRowdims(List<String> dims);
    List<String> getColdims();
    List<String> getColdims(boolean create);
    void setColdims(List<String> dims);
    /**
     * DimPropertyHelper looks up property headers in the returned list by index and writes header
     * objects into them; a header's index here is its column on the row-header spread, or its row
     * on the column-header spread.
     */
    List<IHeaderInfo> getRowHeaders();
    void setRowHeaders(List<IHeaderInfo> headers);
    List<IHeaderInfo> getColHeaders();
    void setColHeaders(List<IHeaderInfo> headers);
    /** Row (or column) headers of the given types (all when null) without the excluded types. */
    List<IHeaderInfo> getFilterHeaders(Set<String> types, Set<String> excludeTypes, boolean isRow);
    /** The fields (dimensions) the area places: a relation area's page, viewpoint, row/column and metric fields. */
    List<String> getSelectFields(boolean withMetrics);
    void removeRowCols(Set<String> numbers);

    boolean isRelation();
    boolean isRelationListMode();
    RelationAreaInfo getRelationAreaInfo();
    void setRelationAreaInfo(RelationAreaInfo relationAreaInfo);

    /**
     * Each IFloatInfo counts its offsets inside this area, so they depend on the same start cell
     * as getAreaRange.
     */
    List<IFloatInfo> getFloatInfos();
    List<IFloatInfo> getFloatInfos(boolean isRow);
    void setFloatInfos(List<IFloatInfo> floatInfos, boolean isRow);
    List<IFloatInfo> getRowColFloatInfos();
    boolean hasFloat(Boolean isRow);
    FloatTypeEnum getFloatOnWhere();
    RangeModel getFloatRange(IFloatInfo floatInfo);
    boolean headerHasSetFloat();
    boolean headerHasSetFloat(boolean isRow);
    /** No float and no relation: every cell's members are fixed by the headers. */
    boolean isCompleteFixDim();
    /** Brings the row and column dimensions in line with the headers and drops floats outside the range. */
    void refresh();
}
