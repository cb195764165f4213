package kd.epm.emr.common.spread.command.rangedefined;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A rectangle of cells: first row r, first column c, rc rows and cc columns (0-based). */
public class CellArea implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern A1 = Pattern.compile("([A-Za-z]+)(\\d+)");
    private int r;
    private int c;
    private int rc;
    private int cc;

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    /** From a range in A1 notation, e.g. "B2:D5" or "B2". */
    public CellArea(String range) {
        String[] parts = range.trim().split(":");
        int[] start = position(parts[0]);
        int[] end = parts.length > 1 ? position(parts[1]) : start;
        this.r = Math.min(start[0], end[0]);
        this.c = Math.min(start[1], end[1]);
        this.rc = Math.abs(end[0] - start[0]) + 1;
        this.cc = Math.abs(end[1] - start[1]) + 1;
    }

    private static int[] position(String a1) {
        Matcher m = A1.matcher(a1.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a cell position: " + a1);
        }
        int col = 0;
        for (char ch : m.group(1).toUpperCase().toCharArray()) {
            col = col * 26 + (ch - 'A' + 1);
        }
        return new int[] {Integer.parseInt(m.group(2)) - 1, col - 1};
    }

    /** The column letters of a 0-based column index: 0 -> A, 26 -> AA. */
    public static String columnName(int col) {
        StringBuilder sb = new StringBuilder();
        for (int n = col + 1; n > 0; n = (n - 1) / 26) {
            sb.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return sb.toString();
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    /** One single-cell area per cell of this area, row by row. */
    public List<CellArea> split() {
        List<CellArea> list = new ArrayList<>(rc * cc);
        for (int i = r; i < r + rc; i++) {
            for (int j = c; j < c + cc; j++) {
                list.add(new CellArea(i, j, 1, 1));
            }
        }
        return list;
    }

    /** One empty value per cell of this area, row by row (to clear it). */
    public List<OneCell> splitToCells() {
        List<OneCell> list = new ArrayList<>(rc * cc);
        for (int i = r; i < r + rc; i++) {
            for (int j = c; j < c + cc; j++) {
                list.add(new OneCell(i, j, null));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return columnName(c) + (r + 1) + ":" + columnName(c + cc - 1) + (r + rc);
    }
}
