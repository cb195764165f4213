// Stand-in for the maker's base-service module (kd.epm.epbs.common): parses Excel-style formulas (functions, operators, cells, numbers, texts).
package kd.epm.epbs.common.formula;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;

public class ExcelFormulaParserHelper {

    private static final String[][] LEVELS = {{"=", "<>", "<=", ">=", "<", ">"}, {"&"}, {"+", "-"}, {"*", "/"}, {"^"}};

    private final String s;
    private int pos;

    private ExcelFormulaParserHelper(String s) {
        this.s = s;
    }

    /** The formula's tree; a leading "=" is optional. */
    public static Expression parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new ParseException("Empty formula");
        }
        String f = formula.trim();
        ExcelFormulaParserHelper p = new ExcelFormulaParserHelper(f.startsWith("=") ? f.substring(1) : f);
        Expression e = p.binary(0);
        p.skip();
        if (p.pos < p.s.length()) {
            throw new ParseException("Unexpected '" + p.s.charAt(p.pos) + "' at " + p.pos);
        }
        return e;
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private Expression binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        Expression left = binary(level + 1);
        while (true) {
            skip();
            String op = null;
            for (String o : LEVELS[level]) {
                if (s.startsWith(o, pos)) {
                    op = o;
                    break;
                }
            }
            if (op == null) {
                return left;
            }
            pos += op.length();
            left = new BinaryOperationExpr(op, left, binary(level + 1));
        }
    }

    private Expression unary() {
        skip();
        if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
            char sign = s.charAt(pos++);
            return new Text(sign + unary().toString());
        }
        return primary();
    }

    private Expression primary() {
        skip();
        if (pos >= s.length()) {
            throw new ParseException("Formula ends too early");
        }
        char c = s.charAt(pos);
        if (c == '(') {
            pos++;
            Expression e = binary(0);
            expect(')');
            return new Text("(" + e + ")");
        }
        if (c == '"') {
            int end = s.indexOf('"', pos + 1);
            if (end < 0) {
                throw new ParseException("Unclosed text at " + pos);
            }
            Text t = new Text(s.substring(pos, end + 1));
            pos = end + 1;
            return t;
        }
        int start = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._$:!#@".indexOf(s.charAt(pos)) >= 0)) {
            pos++;
        }
        if (start == pos) {
            throw new ParseException("Unexpected '" + c + "' at " + pos);
        }
        String word = s.substring(start, pos);
        skip();
        if (pos < s.length() && s.charAt(pos) == '(') {
            pos++;
            List<Expression> params = new ArrayList<>();
            skip();
            if (pos < s.length() && s.charAt(pos) == ')') {
                pos++;
            } else {
                params.add(binary(0));
                skip();
                while (pos < s.length() && (s.charAt(pos) == ',' || s.charAt(pos) == ';')) {
                    pos++;
                    params.add(binary(0));
                    skip();
                }
                expect(')');
            }
            return new FunctionExpr(word, params);
        }
        return new Text(word);
    }

    private void expect(char c) {
        skip();
        if (pos >= s.length() || s.charAt(pos) != c) {
            throw new ParseException("Missing '" + c + "' at " + pos);
        }
        pos++;
    }

    /** A number, text, cell or name, written as it stood. */
    private static class Text extends Expression {
        private static final long serialVersionUID = 1L;
        private final String text;

        Text(String text) {
            this.text = text;
        }

        @Override
        public void output(StringBuffer sb, Object ctx) {
            sb.append(text);
        }
    }
}
