/*
 * Models one grid cell that Sheet creates, copies and moves. The cell keeps its own row and
 * column, which Sheet rewrites after deletions. It also holds a value with change detection, an
 * optional formula and a map of page attributes. setValue both records the raw input in newValue
 * and reports whether the held value changed, so callers can skip unchanged input. copyTo is how
 * Sheet moves cells: it builds a new cell with its own copy of the attribute map.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.epm.epbs.common.util.ICell;

/** One cell of a sheet model: its place, value, formula and what the pages attach to it (userObject). */
public class Cell implements ICell, Serializable {
    private static final long serialVersionUID = 1L;
    private int row;
    private int col;
    private Object value;
    /** The value last typed in, before it was taken as the cell's value. */
    private Object newValue;
    private String formula;
    private Map<String, Object> userObject = new HashMap<>();

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Cell(int row, int col, Object value) {
        this(row, col);
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public void setRow(Integer row) {
        // A null row is stored as 0.
        this.row = row == null ? 0 : row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col == null ? 0 : col;
    }

    public Object getValue() {
        return value;
    }

    /** Sets the value; true when it differs from the one held (numbers compare by value). */
    public boolean setValue(Object value) {
        // newValue is written even when nothing changed, so it always holds the argument of the
        // last call.
        newValue = value;
        boolean changed = !sameValue(this.value, value);
        this.value = value;
        return changed;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare through their decimal text, so Integer 5 against Double 5.0 counts
            // as the same and setValue returns false. A Number against the String "5" falls
            // through to Objects.equals and counts as different.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    public Object getNewValue() {
        return newValue;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        // A formula made only of spaces counts as no formula.
        return formula != null && !formula.trim().isEmpty();
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    /** A cell of a float area: its row or column was added by floating out members. */
    public boolean isFloatCell() {
        // Accepts either a Boolean true or any value whose text is "true", such as the String
        // "true".
        return Boolean.TRUE.equals(userObject.get("isfloat")) || "true".equals(String.valueOf(userObject.get("isfloat")));
    }

    /** A copy placed at another row and column. */
    public Cell copyTo(int row, int col) {
        Cell c = new Cell(row, col, value);
        c.formula = formula;
        // The map itself is new, so attributes set on the copy don't reach the original, but the
        // values inside are the same objects. newValue is not carried over.
        c.userObject = new HashMap<>(userObject);
        return c;
    }
}
