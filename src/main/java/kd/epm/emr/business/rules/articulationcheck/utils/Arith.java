/*
 * Recursive-descent evaluator: sum handles + and -, product handles * and /, unary handles minus,
 * brackets and numbers, all reading one string at a shared position.
 */
package kd.epm.emr.business.rules.articulationcheck.utils;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.exception.KDBizException;

/** Evaluates a plain arithmetic expression (+ - * / and brackets over decimals), as the sides of a checked rule become once their V formulas are replaced. */
final class Arith {
    private final String s;
    private int pos;

    private Arith(String s) {
        // Whitespace is removed first, so "1 + 2" and "1+2" parse the same.
        this.s = s.replaceAll("\\s+", "");
    }

    static BigDecimal eval(String expr) {
        Arith a = new Arith(expr);
        BigDecimal v = a.sum();
        // Leftover input means the parse stopped early: "2)3" reads 2, stops at the bracket and is
        // rejected.
        if (a.pos != a.s.length()) {
            throw new KDBizException("Invalid expression: " + expr);
        }
        return v;
    }

    private BigDecimal sum() {
        BigDecimal v = product();
        while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
            char op = s.charAt(pos++);
            BigDecimal r = product();
            v = op == '+' ? v.add(r) : v.subtract(r);
        }
        return v;
    }

    private BigDecimal product() {
        BigDecimal v = unary();
        while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
            char op = s.charAt(pos++);
            BigDecimal r = unary();
            // Division keeps 16 significant digits (DECIMAL64); a zero divisor yields zero instead
            // of throwing, e.g. 5/0 gives 0.
            v = op == '*' ? v.multiply(r) : (r.signum() == 0 ? BigDecimal.ZERO : v.divide(r, MathContext.DECIMAL64));
        }
        return v;
    }

    private BigDecimal unary() {
        if (pos < s.length() && s.charAt(pos) == '-') {
            pos++;
            // Recursive, so repeated signs work: "--2" gives 2.
            return unary().negate();
        }
        if (pos < s.length() && s.charAt(pos) == '(') {
            pos++;
            BigDecimal v = sum();
            pos++;
            return v;
        }
        int start = pos;
        // Numbers are digits and dots only, with no exponent; e.g. "2*(3+4)" reads 2, then the
        // bracket yields 7, giving 14.
        while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new KDBizException("Invalid expression: " + s);
        }
        return new BigDecimal(s.substring(start, pos));
    }
}
