package kd.epm.emr.common.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.epbs.common.util.Point;

/** The cells selected in a spread control: the main range and, for multi-selection, every range. */
public class SpreadSelector implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;
    private String source;
    /** All ranges selected, as the client sends them: row, col, rowCount, colCount. */
    private List<Map<String, Integer>> selections;

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = Math.max(startRow, endRow);
        this.endCol = Math.max(startCol, endCol);
    }

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol, String source) {
        this(startRow, startCol, endRow, endCol);
        this.source = source;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    /** Key of the spread control the selection was made in. */
    public String getSource() {
        return source;
    }

    public List<Map<String, Integer>> getSelections() {
        return selections;
    }

    public void setSelections(List<Map<String, Integer>> selections) {
        this.selections = selections;
    }

    /** The main range in A1 notation, e.g. "B2:C4". */
    public String getRect() {
        return new CellArea(startRow, startCol, endRow - startRow + 1, endCol - startCol + 1).toString();
    }

    /** The first cell in A1 notation, e.g. "B2". */
    public String getStartPosition() {
        return CellArea.columnName(startCol) + (startRow + 1);
    }

    public boolean isMultiSelectCells() {
        return endRow > startRow || endCol > startCol || (selections != null && selections.size() > 1);
    }

    /** Every selected cell (x = column, y = row): of all ranges when several were selected. */
    public List<Point> getSelectCells() {
        List<Point> points = new ArrayList<>();
        if (selections != null && !selections.isEmpty()) {
            for (Map<String, Integer> s : selections) {
                int row = s.getOrDefault("row", 0);
                int col = s.getOrDefault("col", 0);
                for (int r = row; r < row + s.getOrDefault("rowCount", 1); r++) {
                    for (int c = col; c < col + s.getOrDefault("colCount", 1); c++) {
                        points.add(new Point(c, r));
                    }
                }
            }
        } else {
            for (int r = startRow; r <= endRow; r++) {
                for (int c = startCol; c <= endCol; c++) {
                    points.add(new Point(c, r));
                }
            }
        }
        return points;
    }
}
