/*
 * Keeps the sheet, its ordered list of data-area settings and a filter view for one spread sheet,
 * and answers questions across all the areas. Most methods walk every area's page-dimension
 * entries in list order and either return the first match or change matching entries in place, so
 * the order of areaRanges decides which area wins. syncCommonPages, transFilterDimMem and
 * transYearOrPeriodVarView change the entries the areas hold, so their effects show wherever those
 * entries are read.
 */
package kd.epm.emr.business.template.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.util.RangeModel;

/** The model behind one spread sheet. */
public class SheetManager implements ISheetManager {
    private static final long serialVersionUID = 1L;
    private Sheet sheet = new Sheet();
    private final List<IDataAreaSetting> areaRanges = new ArrayList<>();
    private FilterView filterView;

    public Sheet getSheet() { return sheet; }
    public void setSheet(Sheet sheet) { this.sheet = sheet; }
    public List<IDataAreaSetting> getAreaRanges() { return areaRanges; }
    public boolean hasAreaRange() { return !areaRanges.isEmpty(); }

    public boolean hasFloatAreaRange() {
        // True when any area reports a float for either argument of hasFloat.
        return areaRanges.stream().anyMatch(a -> a.hasFloat(true) || a.hasFloat(false));
    }

    public void replaceAreaRange(IDataAreaSetting old, IDataAreaSetting newArea) {
        // Areas are matched by area range id, not by identity; the first match is replaced in
        // place, so the list order stays the same.
        for (int i = 0; i < areaRanges.size(); i++) {
            if (old != null && areaRanges.get(i).getAreaRangeId().equals(old.getAreaRangeId())) {
                areaRanges.set(i, newArea);
                return;
            }
        }
        // Reached when old is null or no area has its id, so the new area is appended at the end.
        areaRanges.add(newArea);
    }

    public FilterView getFilterView() { return filterView; }
    public void setFilterView(FilterView filterView) { this.filterView = filterView; }

    public Map<String, IPageDimensionEntry> getMergedPageEntries(Long modelId) {
        Map<String, IPageDimensionEntry> merged = new LinkedHashMap<>();
        for (IDataAreaSetting a : areaRanges) {
            for (IPageDimensionEntry e : a.getPagemembentry()) {
                // putIfAbsent keeps the first entry for each number in area order, and
                // LinkedHashMap keeps that order in the result.
                merged.putIfAbsent(e.getNumber(), e);
            }
        }
        return merged;
    }

    public IPageDimensionEntry getCommonPageEntry(long modelId, String dimNum, String fieldNum, String bizModelNum) {
        // A non-empty field number takes precedence over the dimension number as the lookup key.
        String key = fieldNum != null && !fieldNum.isEmpty() ? fieldNum : dimNum;
        for (IDataAreaSetting a : areaRanges) {
            // A null bizModelNum searches all areas; otherwise only the areas of that business
            // model are searched.
            if (bizModelNum != null && !bizModelNum.equals(a.getBizModelNum())) {
                continue;
            }
            for (IPageDimensionEntry e : a.getPagemembentry()) {
                if (e.isCommon() && key.equals(e.getNumber())) {
                    return e;
                }
            }
        }
        return null;
    }

    public void syncCommonPages(long modelId, IDataAreaSetting newArea) {
        for (IPageDimensionEntry common : newArea.getPagemembentry()) {
            if (!common.isCommon()) {
                continue;
            }
            for (IDataAreaSetting a : areaRanges) {
                // The new area itself is skipped, whether it is the same object or an area already
                // in the list with the same id.
                if (a == newArea || a.getAreaRangeId().equals(newArea.getAreaRangeId())) {
                    continue;
                }
                for (IPageDimensionEntry e : a.getPagemembentry()) {
                    if (common.getNumber() != null && common.getNumber().equals(e.getNumber())) {
                        e.setCommon(true);
                        // Each entry gets its own list, though the member objects in it are shared
                        // with the common entry.
                        e.setMembers(new ArrayList<>(common.getMembers()));
                        e.setViewId(common.getViewId());
                        e.setViewNumber(common.getViewNumber());
                    }
                }
            }
        }
    }

    public FloatCellInfo getFloatCellInfo(int row, int col) {
        for (IDataAreaSetting a : areaRanges) {
            for (IFloatInfo f : a.getFloatInfos()) {
                RangeModel r = a.getFloatRange(f);
                // Bounds are inclusive, Y is the row and X is the column; the first area and float
                // that contain the cell give the result.
                if (row >= r.getY_start() && row <= r.getY_end() && col >= r.getX_start() && col <= r.getX_end()) {
                    return new FloatCellInfo(row, col, a, f);
                }
            }
        }
        return null;
    }

    public void transFilterDimMem(String dimOrFieldNum, ReportContext context) {
        // Nothing changes when there is no context or the context has no member for that number.
        IDimensionMember member = context == null ? null : context.getFilterMember(dimOrFieldNum);
        if (member == null) {
            return;
        }
        for (IDataAreaSetting a : areaRanges) {
            for (IPageDimensionEntry e : a.getPagemembentry()) {
                if (e.isFilterDim() && dimOrFieldNum.equals(e.getNumber())) {
                    // Each matching filter entry gets its own single-item list, and all of those
                    // lists hold the same member object.
                    List<IDimensionMember> members = new ArrayList<>();
                    members.add(member);
                    e.setMembers(members);
                }
            }
        }
    }

    public void transYearOrPeriodVarView(String dimNum, String viewNumber) {
        for (IDataAreaSetting a : areaRanges) {
            for (IPageDimensionEntry e : a.getPagemembentry()) {
                if (dimNum.equals(e.getNumber())) {
                    e.setViewNumber(viewNumber);
                    // Members are changed in place, so any other entry that holds the same member
                    // objects sees the new view number too.
                    e.getMembers().forEach(m -> m.setViewNumber(viewNumber));
                }
            }
        }
    }
}
