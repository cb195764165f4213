/*
 * A spreadsheet model that adds a row header and a column header to the cell table inherited from
 * Sheet. Inserting a row or column adds an empty list or cell and a head object at the new
 * position. A renumber pass then makes every head object's index and every cell's row and column
 * match its place in the lists again, because inserting shifts everything after it. clear empties
 * the table and both headers together, so the three stay aligned.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.Sheet;

/**
 * The ad-hoc analysis sheet: the cells plus a row header and a column header. The header objects
 * are indexed by the sheet's own row (row header) and column (column header) numbers.
 */
public class AnalysisSheet extends Sheet {
    private static final long serialVersionUID = 1L;
    /**
     * Both headers are created here and have no setters, so callers change their contents rather
     * than replacing them.
     */
    private Header rowHeader = new Header();
    private Header colHeader = new Header();

    public AnalysisSheet(String sheetName) {
        super(sheetName);
    }

    public Header getRowHeader() {
        return rowHeader;
    }

    public Header getColHeader() {
        return colHeader;
    }

    /**
     * Passing true gives the row header and false the column header, the same choice the isRow
     * flags elsewhere use.
     */
    public Header getHeader(boolean isRow) {
        return isRow ? rowHeader : colHeader;
    }

    /** The rows of the sheet: column header rows plus the row header objects. */
    public int getMaxRowHeaderSize() {
        return rowHeader.getObjects().size();
    }

    public int getMaxColHeaderSize() {
        return colHeader.getObjects().size();
    }

    /** Removes the cells and the header objects (the header dimensions stay). */
    public void clear() {
        // The table and both headers are cleared together so no header object is left pointing at
        // a row or column that no longer exists.
        getTable().clear();
        rowHeader.clear();
        colHeader.clear();
    }

    /** Inserts an empty row after row r, in the cells and the row header. */
    public void insertRow(int r) {
        // Allows an insert right at the end: with 3 rows, r = 2 adds index 3, but r = 5 adds
        // nothing because 6 is past the end.
        if (r + 1 <= getTable().size()) {
            getTable().add(r + 1, new ArrayList<>());
        }
        List<HeadObject> objects = rowHeader.getObjects();
        if (r + 1 <= objects.size()) {
            // The new head object already carries index r + 1, but every head object after it now
            // sits one place later than its stored index, which renumber repairs.
            objects.add(r + 1, new HeadObject(r + 1));
        }
        // Without this pass, the cells and head objects after the insert would keep their old row
        // numbers and point one row too early.
        renumber();
    }

    /** Inserts an empty column after column c, in the cells and the column header. */
    public void insertColumn(int c) {
        for (List<Cell> row : getTable()) {
            // Rows shorter than c + 1 are left untouched, so ragged rows keep their length.
            if (c + 1 <= row.size()) {
                // The row given here is a placeholder; renumber then sets the real row from the
                // cell's list position.
                row.add(c + 1, new Cell(0, c + 1));
            }
        }
        List<HeadObject> objects = colHeader.getObjects();
        if (c + 1 <= objects.size()) {
            objects.add(c + 1, new HeadObject(c + 1));
        }
        renumber();
    }

    /**
     * Restores the rule that position equals index. In each header, an object whose stored index
     * differs from its position is replaced by a new HeadObject at the right index, and its
     * allMemberMap entries are copied over. After an insert after row 1 in four rows, the objects
     * holding 2 and 3 now sit at 3 and 4 and are replaced. Every non-null cell then gets its row
     * and column from where it sits, and null cells are skipped.
     */
    private void renumber() {
        for (Header h : new Header[] {rowHeader, colHeader}) {
            List<HeadObject> objects = h.getObjects();
            for (int i = 0; i < objects.size(); i++) {
                if (objects.get(i).getIndex() != i) {
                    HeadObject o = new HeadObject(i);
                    o.getAllMemberMap().putAll(objects.get(i).getAllMemberMap());
                    objects.set(i, o);
                }
            }
        }
        for (int r = 0; r < getTable().size(); r++) {
            List<Cell> row = getTable().get(r);
            for (int c = 0; c < row.size(); c++) {
                if (row.get(c) != null) {
                    row.get(c).setRow(r);
                    row.get(c).setCol(c);
                }
            }
        }
    }
}
