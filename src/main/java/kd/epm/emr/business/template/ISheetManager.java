package kd.epm.emr.business.template;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.sheet.Sheet;

/** The model behind one spread sheet: its cells, its data areas and the sheet's filters. */
public interface ISheetManager extends Serializable {
    Sheet getSheet();
    void setSheet(Sheet sheet);
    List<IDataAreaSetting> getAreaRanges();
    boolean hasAreaRange();
    boolean hasFloatAreaRange();
    /** Puts newArea where the area with old's id is (or adds it). */
    void replaceAreaRange(IDataAreaSetting old, IDataAreaSetting newArea);
    FilterView getFilterView();
    void setFilterView(FilterView filterView);
    /** The page dimension entries of all areas by dimension (or field) number, the first area's entry winning. */
    Map<String, IPageDimensionEntry> getMergedPageEntries(Long modelId);
    /** The common page entry of that dimension (or field) in the areas of that business model. */
    IPageDimensionEntry getCommonPageEntry(long modelId, String dimNum, String fieldNum, String bizModelNum);
    /** Gives the other areas the common page dimensions of newArea with its members. */
    void syncCommonPages(long modelId, IDataAreaSetting newArea);
    /** The float information of a cell, or null when it lies in no float range. */
    FloatCellInfo getFloatCellInfo(int row, int col);
    /** Fixes a filter dimension of the areas to the member the report context has for it. */
    void transFilterDimMem(String dimOrFieldNum, ReportContext context);
    /** Fixes each of those filter dimensions (see transFilterDimMem(String, ReportContext)). */
    default void transFilterDimMem(java.util.Collection<String> dimOrFieldNums, ReportContext context) {
        dimOrFieldNums.forEach(d -> transFilterDimMem(d, context));
    }
    /** Sets the view of a year or period variable in the page entries of that dimension. */
    void transYearOrPeriodVarView(String dimNum, String viewNumber);
}
