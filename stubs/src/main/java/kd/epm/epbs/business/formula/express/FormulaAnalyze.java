// Stand-in for the maker's base-service module (kd.epm.epbs.business.formula.express): splits a formula text into its function calls.
package kd.epm.epbs.business.formula.express;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;

public class FormulaAnalyze {
    /** Every top-level NAME(...) call of the text, in order. */
    public static List<FunctionExpr> analyticFun(String text) {
        List<FunctionExpr> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        int i = 0;
        while (i < text.length()) {
            if (Character.isLetter(text.charAt(i))) {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                    i++;
                }
                if (i < text.length() && text.charAt(i) == '(') {
                    String name = text.substring(start, i);
                    int depth = 0;
                    int open = i;
                    boolean quoted = false;
                    for (; i < text.length(); i++) {
                        char c = text.charAt(i);
                        if (c == '\'' || c == '"') {
                            quoted = !quoted;
                        } else if (!quoted && c == '(') {
                            depth++;
                        } else if (!quoted && c == ')' && --depth == 0) {
                            break;
                        }
                    }
                    int end = Math.min(i, text.length() - 1);
                    result.add(new FunctionExpr(name, params(splitParams(text.substring(open + 1, end)))));
                }
            }
            i++;
        }
        return result;
    }

    /** A parameter that is itself one call becomes a FunctionExpr, any other stays text. */
    private static List<Expression> params(List<String> texts) {
        List<Expression> params = new ArrayList<>();
        for (String t : texts) {
            List<FunctionExpr> inner = t.matches("[A-Za-z_][A-Za-z0-9_]*\\(.*\\)") ? analyticFun(t) : new ArrayList<>();
            params.add(inner.size() == 1 ? inner.get(0) : new TextExpr(t));
        }
        return params;
    }

    private static final class TextExpr extends Expression {
        private final String text;

        TextExpr(String text) {
            this.text = text;
        }

        @Override
        public void output(StringBuffer sb, Object ctx) {
            sb.append(text);
        }
    }

    private static List<String> splitParams(String inner) {
        List<String> params = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char c : inner.toCharArray()) {
            if (c == '\'' || c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                params.add(cur.toString().trim());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        if (cur.length() > 0 || !params.isEmpty()) {
            params.add(cur.toString().trim());
        }
        return params;
    }
}
