/*
 * Evaluates the formulas stored in a report's sheet cells with BigDecimal and writes each result
 * back as the cell's value, optionally pushing unit-scaled values to the spread. doCalculate walks
 * the table row by row and gives each formula to a fresh Parser. Parser is an inner class that
 * reads cell values from the same sheet through cellValue. A formula that fails keeps its previous
 * value and adds a message to the context.
 */
package kd.epm.emr.business.report.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.spread.sheet.Cell;

/**
 * Computes the sheet formulas of a report (numbers, cell references, SUM over a range, + - * /
 * and brackets), so the sheet holds the values its formulas give; the shown values follow the amount unit.
 */
public class ReportFormulaCalculator {
    private final ReportContext ctx;
    private final ISheetManager sm;
    private final int unit;
    private final SpreadEasyInvoker invoker;

    public ReportFormulaCalculator(ReportContext ctx, ISheetManager sm, Integer unit, SpreadEasyInvoker invoker) {
        this.ctx = ctx;
        this.sm = sm;
        // unit is a power of ten, and a null unit means 0, which means no scaling.
        this.unit = unit == null ? 0 : unit;
        this.invoker = invoker;
    }

    /** Computes every formula cell (twice, so formulas on formulas settle); shows the results when asked. */
    public void doCalculate(boolean show) {
        // Cells are read in table order, so a formula that uses a formula cell further on gets a
        // stale value in the first pass and the computed value in the second.
        for (int pass = 0; pass < 2; pass++) {
            for (List<Cell> row : sm.getSheet().getTable()) {
                for (Cell c : row) {
                    if (c != null && c.hasFormula()) {
                        try {
                            BigDecimal v = new Parser(c.getFormula()).parse();
                            c.setValue(v);
                            // Values are pushed and errors noted only in the second pass, so each
                            // appears once.
                            if (show && invoker != null && pass == 1) {
                                // With unit 4, a value of 123456 is shown as 12.3456, while the
                                // sheet keeps 123456.
                                invoker.updataValue(c.getRow(), c.getCol(), unit == 0 ? v : v.divide(BigDecimal.TEN.pow(unit), MathContext.DECIMAL64));
                            }
                        } catch (RuntimeException e) {
                            if (ctx != null && pass == 1) {
                                ctx.getMessages().add(c.getFormula() + ": " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
        if (show && invoker != null) {
            // The queued updates are sent together after all cells are done.
            invoker.startToInvoke();
        }
    }

    private BigDecimal cellValue(int r, int c) {
        Cell cell = sm.getSheet().getCellNotAdd(r, c);
        Object v = cell == null ? null : cell.getValue();
        // Missing, blank and non-numeric cells all count as 0.
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** A recursive-descent reader of one formula. */
    private final class Parser {
        private final String s;
        private int i;

        Parser(String formula) {
            String f = formula.trim();
            // "= a1 + 2" becomes "A1+2".
            this.s = (f.startsWith("=") ? f.substring(1) : f).replace(" ", "").toUpperCase();
        }

        BigDecimal parse() {
            BigDecimal v = expr();
            // Leftover input is an error: "1)" fails at ')'.
            if (i != s.length()) {
                throw new IllegalArgumentException("unexpected '" + s.charAt(i) + "'");
            }
            return v;
        }

        private BigDecimal expr() {
            BigDecimal v = term();
            while (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                char op = s.charAt(i++);
                // Operators at one level apply left to right: 10-2-3 gives 5.
                v = op == '+' ? v.add(term()) : v.subtract(term());
            }
            return v;
        }

        private BigDecimal term() {
            BigDecimal v = factor();
            while (i < s.length() && (s.charAt(i) == '*' || s.charAt(i) == '/')) {
                char op = s.charAt(i++);
                BigDecimal f = factor();
                // Division by zero yields 0 instead of an error; other quotients keep 16
                // significant digits, so 1/3 gives 0.3333333333333333.
                v = op == '*' ? v.multiply(f) : f.signum() == 0 ? BigDecimal.ZERO : v.divide(f, MathContext.DECIMAL64);
            }
            return v;
        }

        private BigDecimal factor() {
            // Unary minus applies only to the next factor: -2*3 reads as (-2)*3.
            if (i < s.length() && s.charAt(i) == '-') {
                i++;
                return factor().negate();
            }
            if (i < s.length() && s.charAt(i) == '(') {
                i++;
                BigDecimal v = expr();
                expect(')');
                return v;
            }
            // Only SUM is recognized as a function; any other letters are read as a cell
            // reference.
            if (s.startsWith("SUM(", i)) {
                i += 4;
                BigDecimal sum = BigDecimal.ZERO;
                do {
                    int[] a = ref();
                    int[] b = a;
                    // A range's corners can come in either order: A1:B2 and B2:A1 both add the
                    // four cells A1, B1, A2 and B2.
                    if (i < s.length() && s.charAt(i) == ':') {
                        i++;
                        b = ref();
                    }
                    for (int r = Math.min(a[0], b[0]); r <= Math.max(a[0], b[0]); r++) {
                        for (int c = Math.min(a[1], b[1]); c <= Math.max(a[1], b[1]); c++) {
                            sum = sum.add(cellValue(r, c));
                        }
                    }
                } while (i < s.length() && s.charAt(i) == ',' && ++i > 0);
                expect(')');
                return sum;
            }
            if (i < s.length() && Character.isLetter(s.charAt(i))) {
                int[] a = ref();
                return cellValue(a[0], a[1]);
            }
            int start = i;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("unexpected end");
            }
            // "1.2.3" gets through the loop but fails here with a NumberFormatException, which
            // doCalculate catches as a RuntimeException.
            return new BigDecimal(s.substring(start, i));
        }

        /** A reference like B3: {row, column}, from 0. */
        private int[] ref() {
            int col = 0;
            int start = i;
            while (i < s.length() && Character.isLetter(s.charAt(i))) {
                // Letters are read in base 26 with A=1: "AB" gives 28, which is column index 27,
                // and "B3" returns {2, 1}.
                col = col * 26 + (s.charAt(i++) - 'A' + 1);
            }
            int rowStart = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) {
                i++;
            }
            // Both letters and digits are required: "B" or "3" alone fails.
            if (start == rowStart || rowStart == i) {
                throw new IllegalArgumentException("bad reference");
            }
            return new int[] {Integer.parseInt(s.substring(rowStart, i)) - 1, col - 1};
        }

        private void expect(char ch) {
            if (i >= s.length() || s.charAt(i) != ch) {
                throw new IllegalArgumentException("'" + ch + "' expected");
            }
            i++;
        }
    }
}
