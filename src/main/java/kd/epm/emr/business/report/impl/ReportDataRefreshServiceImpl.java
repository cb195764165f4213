/*
 * Loads stored values into a report's data cells through MDDataStore and removes the float values
 * a page cache keeps for each data area. The page-cache keys are "mdautofloatval_" followed by an
 * area range id. tabInfo is only held here for getTabInfo.
 */
package kd.epm.emr.business.report.impl;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.sheet.Cell;

/** Fills the data cells of a report (of one area when given) with the stored multidimensional data. */
public class ReportDataRefreshServiceImpl {
    private static final String AUTO_FLOAT_KEY = "mdautofloatval_";
    private final boolean isReport;
    private final ReportTabInfo tabInfo;

    public ReportDataRefreshServiceImpl(boolean isReport, ReportTabInfo tabInfo) {
        this.isReport = isReport;
        this.tabInfo = tabInfo;
    }

    public void reflesh(ISheetManager sm, IDataAreaSetting area, ReportContext ctx) {
        MDDataStore store = new MDDataStore(ctx);
        if (!store.ready()) {
            return;
        }
        for (CellInfo info : store.cells(sm, area)) {
            Cell cell = sm.getSheet().getCell(info.getR(), info.getC());
            // Outside a report, formula cells are left alone; in a report they are overwritten as
            // well.
            if (cell.hasFormula() && !isReport) {
                continue;
            }
            // A cell with no stored row is set to null, so a refresh also blanks cells whose data
            // was deleted.
            cell.setValue(store.read(info));
        }
    }

    /** Forgets the values the float rows were filled with (all areas, or the sheet's). */
    public void clearMDAutoFloatVal(ISheetManager sm, IPageCache pageCache) {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            // The key of every area of the sheet is removed, whether or not it is present.
            pageCache.remove(AUTO_FLOAT_KEY + a.getAreaRangeId());
        }
    }

    public void clearMDAutoFloatVal(IDataAreaSetting area, IPageCache pageCache) {
        pageCache.remove(AUTO_FLOAT_KEY + area.getAreaRangeId());
    }

    /** After a save the float rows are filled again from the data: the remembered values go. */
    public void resetAutoFloatVal(ISheetManager sm, IPageCache pageCache) {
        // Works the same as clearing every area of the sheet.
        clearMDAutoFloatVal(sm, pageCache);
    }

    public ReportTabInfo getTabInfo() { return tabInfo; }
}
