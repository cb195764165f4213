/*
 * Derives the float ranges of one side of a data area from the floating members of its headers,
 * stores them on the area, and paints them on the template spreads. The side is rows when isRow is
 * true and columns otherwise. generateFloat has to run before drawStyle and drawRedPoint, because
 * both read back the floats it stored through area.getFloatInfos and area.getFloatRange. The
 * handler keeps no state beyond its constructor arguments, and every method reads or writes the
 * shared IDataAreaSetting.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.common.template.enums.RegionPositionEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.util.RangeModel;

/**
 * Works out the float ranges of one side of a data area from its headers (a header member marked
 * floating starts a float at its position) and draws them on the template spreads.
 */
public class FloatAreaHandler {
    /**
     * Client proxy that all spread calls go through: the middle spread always, and the row or
     * column header spread when drawRowCol is set.
     */
    private final IClientViewProxy proxy;
    private final long modelId;
    private final IDataAreaSetting area;
    /**
     * Chooses the side for every method: row headers, row offsets and the row spread when true,
     * and the column ones otherwise.
     */
    private final boolean isRow;
    /**
     * When false, drawRedPoint sends nothing and only returns a new invoker.
     */
    private final boolean dealRedPoint;
    /**
     * When false, drawStyle colours only the middle spread and leaves the header spread alone.
     */
    private final boolean drawRowCol;

    public FloatAreaHandler(IClientViewProxy proxy, long modelId, IDataAreaSetting area, boolean isRow, boolean dealRedPoint, boolean drawRowCol) {
        this.proxy = proxy;
        this.modelId = modelId;
        this.area = area;
        this.isRow = isRow;
        this.dealRedPoint = dealRedPoint;
        this.drawRowCol = drawRowCol;
    }

    /** Header position -> the floating header members at it. */
    private Map<Integer, List<IHeaderObject>> floatingPositions() {
        // The map is linked, so positions come out in the order they are first met, header by
        // header, and generateFloat builds the floats in that order. Example: row headers A = [m,
        // f1, n] and B = [null, f2], with f1 and f2 floating, give {1: [f1, f2]}; the null slot of
        // B is skipped.
        Map<Integer, List<IHeaderObject>> map = new LinkedHashMap<>();
        for (IHeaderInfo h : isRow ? area.getRowHeaders() : area.getColHeaders()) {
            List<IHeaderObject> objs = h.getHeaderObjects();
            for (int i = 0; i < objs.size(); i++) {
                IHeaderObject o = objs.get(i);
                if (o != null && o.isFloat()) {
                    map.computeIfAbsent(i, k -> new ArrayList<>()).add(o);
                }
            }
        }
        return map;
    }

    /** Rebuilds the area's floats of this side, keeping the sort and display settings of floats at the same position. */
    public void generateFloat() {
        // Old floats are keyed by their start offset so that a new float starting at the same
        // position can take over their settings. If two old floats share an offset, the later one
        // wins.
        Map<Integer, IFloatInfo> old = new LinkedHashMap<>();
        for (IFloatInfo f : area.getFloatInfos(isRow)) {
            old.put(isRow ? f.getRow_offset() : f.getCol_offset(), f);
        }
        List<IFloatInfo> floats = new ArrayList<>();
        // Each floating position becomes one float exactly one row (column) wide. Old floats at
        // positions that no longer float are not carried over, so they disappear.
        for (Map.Entry<Integer, List<IHeaderObject>> e : floatingPositions().entrySet()) {
            DataAreaSetting.FloatInfo f = new DataAreaSetting.FloatInfo();
            int pos = e.getKey();
            if (isRow) {
                f.setRow_offset(pos);
                f.setRowEnd_offset(pos);
            } else {
                f.setCol_offset(pos);
                f.setColEnd_offset(pos);
            }
            for (IHeaderObject o : e.getValue()) {
                // A member without scope info adds nothing to the partition, so a float can end up
                // with an empty scope list.
                if (o.getScopeInfo() != null) {
                    f.getPartition().getRowColScopeInfos().add(o.getScopeInfo());
                }
            }
            IFloatInfo before = old.get(pos);
            // The old float's parameter setting is reused when it exists, otherwise a new
            // FloatParameterSetting is made, so every new float has a non-null setting.
            f.setFloatParameterSettingInfo(before != null && before.getFloatParameterSettingInfo() != null
                    ? before.getFloatParameterSettingInfo() : new FloatParameterSetting());
            if (before != null) {
                f.setSortDimInfos(before.getSortDimInfos());
                f.setTop(before.getTop());
            }
            floats.add(f);
        }
        // Replaces the side's whole float list at once; an area with no floating members ends up
        // with an empty list.
        area.setFloatInfos(floats, isRow);
    }

    /** Colours the float ranges on the sheet (and their header cells when the header spreads are drawn). */
    public void drawStyle() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(proxy, RegionPositionEnum.MIDDLE_SPREAD.getCode());
        // Style calls are queued as a batch and sent together by startToInvoke below.
        invoker.setBatch(true);
        Map<String, Object> style = new LinkedHashMap<>();
        style.put("backColor", "#FFF7E6");
        for (IFloatInfo f : area.getFloatInfos(isRow)) {
            RangeModel r = area.getFloatRange(f);
            // In RangeModel y is the row and x is the column, so the call takes the start row,
            // start column, row count and column count.
            invoker.setStyle(r.getY_start(), r.getX_start(), r.getRowSize(), r.getColSize(), style);
        }
        invoker.startToInvoke();
        if (drawRowCol) {
            SpreadEasyInvoker header = new SpreadEasyInvoker(proxy, (isRow ? RegionPositionEnum.ROW_SPREAD : RegionPositionEnum.COL_SPREAD).getCode());
            header.setBatch(true);
            for (IFloatInfo f : area.getFloatInfos(isRow)) {
                RangeModel r = area.getFloatRange(f);
                // The coloured header block spans the header count, or at least 1, so a side
                // without headers still gets one coloured cell.
                int headers = (isRow ? area.getRowHeaders() : area.getColHeaders()).size();
                if (isRow) {
                    // A row float colours the same rows on the row spread, from column 0 across
                    // every row-header column. A column float, in the branch below, colours the
                    // same columns from row 0 down.
                    header.setStyle(r.getY_start(), 0, r.getRowSize(), Math.max(1, headers), style);
                } else {
                    header.setStyle(0, r.getX_start(), Math.max(1, headers), r.getColSize(), style);
                }
            }
            header.startToInvoke();
        }
    }

    /** Marks the first cell of each float range with a red corner (or removes the marks); returns the invoker used. */
    public SpreadEasyInvoker drawRedPoint(boolean remove) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(proxy, RegionPositionEnum.MIDDLE_SPREAD.getCode());
        if (!dealRedPoint) {
            return invoker;
        }
        List<Map<String, Object>> points = new ArrayList<>();
        for (IFloatInfo f : area.getFloatInfos(isRow)) {
            RangeModel r = area.getFloatRange(f);
            // Only the top-left cell of each float range is tagged. A null tag clears the mark
            // when remove is set.
            Map<String, Object> p = SpreadEasyInvoker.packRangeFeature(r.getY_start(), r.getX_start(), 1, 1);
            p.put("tag", remove ? null : "redpoint");
            points.add(p);
        }
        // The tags go straight through the proxy, so this method queues nothing on the invoker it
        // returns.
        proxy.invokeControlMethod(RegionPositionEnum.MIDDLE_SPREAD.getCode(), "setCellTag", points);
        return invoker;
    }

    /**
     * The positions to insert at so that the members placed from the header cell (r, c) on fit in
     * the area: one after the area's last row (column) for each member past its end.
     */
    public List<Integer> fillFixMembers(List<IDimensionMember> members, int r, int c) {
        RangeModel range = new RangeModel(area.getAreaRange());
        int start = isRow ? r : c;
        int end = isRow ? range.getY_end() : range.getX_end();
        // Example: start 5, four members and an area ending at 6 give 5 + 4 - 1 - 6 = 2 missing,
        // so the result is [6, 6]. A zero or negative count gives an empty list, which means the
        // members already fit.
        int missing = start + members.size() - 1 - end;
        List<Integer> insert = new ArrayList<>();
        for (int i = 0; i < missing; i++) {
            // Every insert uses the same index: the area's last row (column) at the time of the
            // call.
            insert.add(end);
        }
        return insert;
    }

    public long getModelId() {
        return modelId;
    }
}
