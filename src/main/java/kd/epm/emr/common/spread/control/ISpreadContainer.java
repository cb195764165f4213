package kd.epm.emr.common.spread.control;

import java.util.List;

import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.emr.common.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.emr.common.spread.command.style.AreasStyle;
import kd.epm.emr.common.spread.command.style.SyncSpreadOption;
import kd.epm.epbs.common.util.ICell;

/** Sends commands to one spread control on the client. */
public interface ISpreadContainer {
    String getKey();

    /** Replaces the whole workbook with the given spread JSON. */
    void rebuildSpread(String spreadJson);

    /** Asks the client for the workbook JSON; it comes back through the callback named. */
    void getSpreadJson(String callbackName);

    void closeToolbar();

    /** Locks the toolbar items locked, unlocks the ones in unlocked. */
    void lockToolbarItems(List<ToolBarItemsEnum> locked, List<?> unlocked);

    void hideContextMenuItems(List<ContextMenuItemsEnum> items, List<?> shown);

    void setSheetDefaults(int rowHeight, int colWidth, int sheetIndex);

    void setRowsHeight(List<Integer> rows, Integer height);

    void setColumnsWidth(List<Integer> cols, Integer width);

    void lockCells(List<CellArea> areas);

    void unlockCells(List<CellArea> areas);

    /** Marks the cells as F7 (member selection) cells, or unmarks them. */
    void setFListCellArea(List<CellArea> areas, boolean isF7, boolean multiSelect);

    void updateCellValue2(List<? extends ICell> cells);

    void setSelections(CellArea area, boolean scrollTo);

    void setCellStyle(List<AreasStyle> styles);

    /** Makes the other spreads scroll (and size) with this one as the options say, or stop doing so. */
    void syncSpreads(List<String> spreadKeys, SyncSpreadOption option, boolean sync);

    /** Shows or hides the client's hide/unhide rows and columns menu items. */
    void setHideShowRowColsEnabled(boolean enabled);
}
