package kd.epm.emr.common.spread.command.event;

import kd.epm.emr.common.spread.domain.view.SpreadSelector;

/** A page told of clicks and typed values in its spread controls; each page overrides what it handles. */
public interface SpreadActionListener {
    default void cellClick(SpreadSelector selector) {
    }

    default void cellValueUpdate(CellValueEvent event) {
    }

    /** After values were typed into the row (isRow) or column header spread. */
    default void afterMulUpdateCellValue(boolean isRow) {
    }
}
