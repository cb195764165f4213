/*
 * Declares grid access over rows of cells, with default methods that walk getTable. getRealMaxRows
 * scans every row. iteratorCells visits all non-null cells. iteratorCellsByPredicateBreak stops at
 * the first cell the predicate accepts.
 */
package kd.epm.emr.common.spread.sheet;

import java.util.List;

/** A sheet model: rows of cells. */
public interface ISheet {
    String getSheetName();

    /** The cell, added (with the rows and columns up to it) when missing. */
    Cell getCell(int row, int col);

    /** The cell; when missing it is added only if add is true, else null. */
    Cell getCell(int row, int col, boolean add);

    Cell getCellNotAdd(int row, int col);

    int getMaxRowCount();

    int getMaxColumnCount();

    void delRow(int row);

    void delColumn(int col);

    List<List<Cell>> getTable();

    /** Visits the cells row by row until the predicate returns true. */
    /** The rows up to the last one holding a value or formula. */
    default int getRealMaxRows() {
        int max = 0;
        // Every row is checked, so blank rows between filled ones still count: values in rows 0
        // and 4 give 5.
        for (int r = 0; r < getTable().size(); r++) {
            for (Cell c : getTable().get(r)) {
                if (c != null && (c.getValue() != null || c.hasFormula())) {
                    max = r + 1;
                    break;
                }
            }
        }
        return max;
    }

    /** Calls action on every cell the sheet holds, row by row. */
    default void iteratorCells(java.util.function.Consumer<Cell> action) {
        // Returning false keeps the walk going through the last cell.
        iteratorCellsByPredicateBreak(c -> {
            action.accept(c);
            return false;
        });
    }

    default void iteratorCellsByPredicateBreak(java.util.function.Predicate<Cell> predicate) {
        for (List<Cell> row : getTable()) {
            for (Cell c : row) {
                // Null entries are skipped and never passed to the predicate.
                if (c != null && predicate.test(c)) {
                    return;
                }
            }
        }
    }
}
