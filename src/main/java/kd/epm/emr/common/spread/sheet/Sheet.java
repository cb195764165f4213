/*
 * Stores a ragged grid as a list of rows. getCell with add true grows the grid to the asked
 * position, filling gaps with empty cells that know their own place. Range inserts and deletes
 * shift cells by copying them to new positions. delRow and delColumn instead remove list entries
 * and then renumber every cell to match its slot. toJsonWithRealRowCol writes only the cells
 * holding a value or formula. A separate map keeps flags for the whole sheet.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The sheet model behind a spread control: a grid of cells that grows as cells are reached. */
public class Sheet implements ISheet, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Used when the sheet is built without a name.
     */
    private String sheetName = "Sheet1";
    private final List<List<Cell>> table = new ArrayList<>();
    private final java.util.Map<String, Object> userObjects = new java.util.HashMap<>();

    public Sheet() {
    }

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * Calls action on each cell of the range (row by row); missing cells are added when add, else
     * skipped (or passed as null when withNull).
     */
    public void iteratorRangeCells(kd.epm.epbs.common.util.RangeModel range, boolean add, boolean withNull,
            java.util.function.Consumer<Cell> action) {
        for (int r = range.getY_start(); r <= range.getY_end(); r++) {
            for (int c = range.getX_start(); c <= range.getX_end(); c++) {
                // With add false, positions outside the grid are skipped, or passed as null when
                // withNull is set. With add true, every position of the range exists afterwards.
                Cell cell = getCell(r, c, add);
                if (cell != null || withNull) {
                    action.accept(cell);
                }
            }
        }
    }

    /** A flag or value kept with the sheet (null removes it). */
    public void putUserObject(String key, Object value) {
        if (value == null) {
            userObjects.remove(key);
        } else {
            userObjects.put(key, value);
        }
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }

    @Override
    public List<List<Cell>> getTable() {
        return table;
    }

    @Override
    public Cell getCell(int row, int col) {
        return getCell(row, col, true);
    }

    public Cell getCell(Integer row, Integer col) {
        return getCell(row.intValue(), col.intValue(), true);
    }

    @Override
    public Cell getCell(int row, int col, boolean add) {
        // Negative positions return null even when add is true, and nothing is grown.
        if (row < 0 || col < 0) {
            return null;
        }
        // With add false, a row past the end or a column past that row's length returns null and
        // leaves the grid as it is.
        if (!add && (row >= table.size() || col >= table.get(row).size())) {
            return null;
        }
        // Growing to one row does not lengthen other rows: getCell(3, 5) on an empty sheet makes
        // four rows, and only row 3 has six cells.
        while (table.size() <= row) {
            table.add(new ArrayList<>());
        }
        List<Cell> cells = table.get(row);
        while (cells.size() <= col) {
            // cells.size() is the index the new cell will take, so each filler cell is built with
            // its own column.
            cells.add(new Cell(row, cells.size()));
        }
        return cells.get(col);
    }

    @Override
    public Cell getCellNotAdd(int row, int col) {
        return getCell(row, col, false);
    }

    @Override
    public int getMaxRowCount() {
        return table.size();
    }

    @Override
    public int getMaxColumnCount() {
        // Rows can differ in length, so the widest row sets the count.
        int max = 0;
        for (List<Cell> r : table) {
            max = Math.max(max, r.size());
        }
        return max;
    }

    @Override
    public void delRow(int row) {
        if (row >= 0 && row < table.size()) {
            table.remove(row);
            // Later rows shift up one slot; renumber then rewrites their stored row.
            renumber();
        }
    }

    @Override
    public void delColumn(int col) {
        for (List<Cell> r : table) {
            // Rows too short to have this column are left as they are.
            if (col >= 0 && col < r.size()) {
                r.remove(col);
            }
        }
        renumber();
    }

    /** Inserts count empty cells at row rowIndex in the columns fromCol..toCol, moving the cells below down. */
    public void insertRangeRows(int fromCol, int toCol, int rowIndex, int count) {
        // last is fixed before the loop, and each column is walked from the bottom up so no cell
        // is overwritten before it is copied. Example: last 9, rowIndex 3, count 2 moves rows 9 to
        // 3 into 11 to 5, then puts empty cells in rows 3 and 4.
        int last = getMaxRowCount() - 1;
        for (int c = fromCol; c <= toCol; c++) {
            for (int r = last; r >= rowIndex; r--) {
                move(r, c, r + count, c);
            }
            for (int r = rowIndex; r < rowIndex + count; r++) {
                put(new Cell(r, c));
            }
        }
    }

    /** Inserts count empty cells at column colIndex in the rows fromRow..toRow, moving the cells right. */
    public void insertRangeCols(int fromRow, int toRow, int colIndex, int count) {
        for (int r = fromRow; r <= toRow; r++) {
            // A row the table lacks gets last -1, so nothing moves and placing the new empty cells
            // creates the row.
            int last = r < table.size() ? table.get(r).size() - 1 : -1;
            for (int c = last; c >= colIndex; c--) {
                move(r, c, r, c + count);
            }
            for (int c = colIndex; c < colIndex + count; c++) {
                put(new Cell(r, c));
            }
        }
    }

    /** Removes count cells from row rowIndex in the columns fromCol..toCol, moving the cells below up. */
    public void delRangeRows(int fromCol, int toCol, int rowIndex, int count) {
        int last = getMaxRowCount() - 1;
        for (int c = fromCol; c <= toCol; c++) {
            for (int r = rowIndex; r <= last; r++) {
                // Example: last 9, rowIndex 3, count 2 moves rows 5 to 9 up into 3 to 7 and
                // empties rows 8 and 9; the row count does not shrink.
                if (r + count <= last) {
                    move(r + count, c, r, c);
                } else {
                    put(new Cell(r, c));
                }
            }
        }
    }

    /** Removes count cells from column colIndex in the rows fromRow..toRow, moving the cells right of them left. */
    public void delRangeCols(int fromRow, int toRow, int colIndex, int count) {
        // Rows the table lacks are skipped, whereas insertRangeCols creates them.
        for (int r = fromRow; r <= toRow && r < table.size(); r++) {
            int last = table.get(r).size() - 1;
            for (int c = colIndex; c <= last; c++) {
                if (c + count <= last) {
                    move(r, c + count, r, c);
                } else {
                    put(new Cell(r, c));
                }
            }
        }
    }

    private void move(int fromRow, int fromCol, int toRow, int toCol) {
        // A missing source puts an empty cell at the target, so moving from outside the grid
        // clears the target.
        Cell from = getCellNotAdd(fromRow, fromCol);
        put(from == null ? new Cell(toRow, toCol) : from.copyTo(toRow, toCol));
    }

    /** Removes every cell. */
    public void clear() {
        // sheetName and the sheet's user objects are kept.
        table.clear();
    }

    /** Puts a copy of cell at row, col (an empty cell when cell is null). */
    public void setCell(int row, int col, Cell cell) {
        // A copy is stored, so later changes to the passed cell don't reach the sheet.
        put(cell == null ? new Cell(row, col) : cell.copyTo(row, col));
    }

    private void put(Cell cell) {
        // Grows the grid to the target first so that set has a slot to replace; the cell's own row
        // and col decide where it goes.
        getCell(cell.getRow(), cell.getCol());
        table.get(cell.getRow()).set(cell.getCol(), cell);
    }

    private void renumber() {
        for (int r = 0; r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            for (int c = 0; c < cells.size(); c++) {
                // This rewrite is what keeps getRow and getCol matching the slot after a removal;
                // it touches every cell in the grid.
                cells.get(c).setRow(r);
                cells.get(c).setCol(c);
            }
        }
    }

    /** The sheet as JSON with each cell at its real row and column: {name, rowCount, columnCount, cells:[{r,c,v,f}]}; callers handle a failed write. */
    public String toJsonWithRealRowCol() throws IOException {
        JSONObject json = new JSONObject();
        json.put("name", sheetName);
        // Both counts cover the whole grid, including rows and columns with no data.
        json.put("rowCount", getMaxRowCount());
        json.put("columnCount", getMaxColumnCount());
        JSONArray cells = new JSONArray();
        for (List<Cell> r : table) {
            for (Cell c : r) {
                // Empty cells are left out, and each written cell keeps its stored row and column;
                // "f" is added only for a formula.
                if (c.getValue() != null || c.hasFormula()) {
                    JSONObject o = new JSONObject();
                    o.put("r", c.getRow());
                    o.put("c", c.getCol());
                    o.put("v", c.getValue());
                    if (c.hasFormula()) {
                        o.put("f", c.getFormula());
                    }
                    cells.add(o);
                }
            }
        }
        json.put("cells", cells);
        return json.toJSONString();
    }
}
