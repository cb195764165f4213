/*
 * Parses the text typed into a field header cell into a FieldScopeDTO that holds a ScopeInfo, and
 * prints a ScopeInfo back as that text. Parsing checks for FLOAT, then SUM, then LIST by name,
 * ignoring case, and splits the arguments on semicolons. Printing always writes the LIST or SUM
 * form, so a bare value typed as "abc" comes back as LIST(=abc). setDTOValues and
 * correctEnumDisplay then adjust a scope for the page and for enum fields.
 */
package kd.epm.emr.business.template.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.FieldScope.ScopeEntry;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;

/**
 * Turns the text typed into a field header cell into a field scope and back.
 * FLOAT(pos) floats from the start position shown as pos; LIST(c1;c2...) lists conditions, each
 * "[or ]op value" with op one of = != > >= < <= like; SUM(title;c1;...) sums them under a title.
 * Any other text is one "=" condition.
 */
public class ExpressionTransHelper {
    /**
     * The two-character operators come first so that ">=10" is not read as ">" with the value
     * "=10". "like " keeps its trailing space, so only "like" followed by a space counts as the
     * operator; the stored operator is trimmed to "like".
     */
    private static final String[] OPS = {"!=", ">=", "<=", "=", ">", "<", "like "};

    /**
     * Returns false for null text. Otherwise it trims the text and upper-cases it with the root
     * locale, so "list( a )" matches LIST, while text that does not end with a closing parenthesis
     * never matches.
     */
    public static boolean matchFunction(String function, String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim().toUpperCase(Locale.ROOT);
        return t.startsWith(function.toUpperCase(Locale.ROOT) + "(") && t.endsWith(")");
    }

    /**
     * Takes everything between the first opening parenthesis and the last character, which
     * matchFunction has already checked is the closing one; for example " SUM(T; =1) " gives "T;
     * =1".
     */
    private static String args(String text) {
        String t = text.trim();
        return t.substring(t.indexOf('(') + 1, t.length() - 1).trim();
    }

    /**
     * A null field bean gives a null field number, which the validator rejects unless the DTO is
     * for a metric. The scope takes the DTO's field number and is attached before parsing, so a
     * FLOAT result carries no FieldScope at all.
     */
    public static FieldScopeDTO exprStr2FieldScope(long modelId, long bizModelId, BizModelFieldBean fb, String expr, boolean isMetric) {
        FieldScopeDTO dto = new FieldScopeDTO();
        dto.setModelId(modelId);
        dto.setBizModelId(bizModelId);
        dto.setMetric(isMetric);
        dto.setFieldNum(fb == null ? null : fb.getNumber());
        dto.setExpression(expr);
        IScopeInfo scope = new ScopeInfo();
        scope.setNumber(dto.getFieldNum());
        dto.setIScopeInfo(scope);
        if (matchFunction("FLOAT", expr)) {
            scope.setFloat(true);
            // The position is kept as typed, so FLOAT( 2 ) stores "2"; the float offset itself is
            // not set here and stays 0.
            dto.setFloatStartPosDisplay(args(expr));
            return dto;
        }
        FieldScope fs = new FieldScope();
        List<String> parts = new ArrayList<>();
        if (matchFunction("SUM", expr)) {
            // The first argument is the title and the rest are conditions. split always returns at
            // least one element, so a[0] exists even for SUM().
            String[] a = args(expr).split(";");
            fs.setSum(true);
            fs.setSumTitle(a[0].trim());
            for (int i = 1; i < a.length; i++) {
                parts.add(a[i]);
            }
        } else if (matchFunction("LIST", expr)) {
            for (String p : args(expr).split(";")) {
                parts.add(p);
            }
        } else {
            // Bare text becomes a single equality: "abc" is parsed as "=abc".
            parts.add("=" + expr);
        }
        List<ScopeEntry> entries = new ArrayList<>();
        for (String p : parts) {
            String s = p.trim();
            // Blank parts, such as the one between two adjacent semicolons, are skipped.
            if (s.isEmpty()) {
                continue;
            }
            // A leading "or " in any case marks the condition as joined by or, and it is cut off
            // before the operator is read.
            boolean or = s.toLowerCase(Locale.ROOT).startsWith("or ");
            if (or) {
                s = s.substring(3).trim();
            }
            String op = "=";
            // Matching runs on a lower-cased copy, so "LIKE x" is found, but the cut is taken from
            // the original text by the operator's length. With no operator the condition defaults
            // to "=" and keeps its whole text; for example "or >= 10" gives op ">=", value "10"
            // and or true.
            for (String o : OPS) {
                if (s.toLowerCase(Locale.ROOT).startsWith(o)) {
                    op = o.trim();
                    s = s.substring(o.length()).trim();
                    break;
                }
            }
            // The text is passed as both value arguments of the ScopeEntry; correctEnumDisplay
            // later replaces the second with an enum name.
            entries.add(new ScopeEntry(op, s, s, or));
        }
        fs.setScopes(entries);
        scope.addFieldScope(fs);
        return dto;
    }

    /** The expression text of a scope; a float shows its start position from floatStartPos (read from the end). */
    public static String transScopeInfo2Expr(Long modelId, boolean isMetric, boolean isListMode, List<String> floatStartPos, IScopeInfo scopeInfo) {
        if (scopeInfo == null) {
            return "";
        }
        if (scopeInfo.isFloat()) {
            String pos = "";
            if (floatStartPos != null && !floatStartPos.isEmpty()) {
                // The list is read from its end: with start positions [A, B, C], offset 0 shows C
                // and offset 2 shows A, while an offset of 3 or -1 falls outside and shows
                // FLOAT().
                int idx = floatStartPos.size() - 1 - scopeInfo.getFloat_offset();
                pos = idx >= 0 && idx < floatStartPos.size() ? floatStartPos.get(idx) : "";
            }
            return "FLOAT(" + pos + ")";
        }
        FieldScope fs = scopeInfo.getFieldScope();
        if (fs == null) {
            return "";
        }
        // A sum starts as SUM(title and puts a semicolon before every condition; a list starts as
        // LIST( with none before the first. For example, a sum titled T with the conditions =1 and
        // or like a% prints SUM(T;=1;or like a%).
        StringBuilder sb = new StringBuilder(fs.isSum() ? "SUM(" + (fs.getSumTitle() == null ? "" : fs.getSumTitle()) : "LIST(");
        boolean first = !fs.isSum();
        for (ScopeEntry e : fs.getScopes()) {
            sb.append(first ? "" : ";").append(e.isOr() ? "or " : "").append(e.getCp()).append(e.getCp().equals("like") ? " " : "").append(e.ofDispValue());
            first = false;
        }
        return sb.append(')').toString();
    }

    /** The expression text of a field condition. */
    public static String trans2ScopeExpr(FieldScope fs) {
        // Wraps the condition in a fresh ScopeInfo so transScopeInfo2Expr can print it; a null
        // condition leaves the scope empty and prints as empty text.
        ScopeInfo s = new ScopeInfo();
        if (fs != null) {
            s.addFieldScope(fs);
        }
        return transScopeInfo2Expr(null, false, false, null, s);
    }

    /** Copies what the page shows into the DTO: the scope and, for a float, its start position as shown. */
    public static void setDTOValues(IScopeInfo scopeFromUI, FieldScopeDTO dto) {
        // Only a missing number is filled; a number already set on the scope is kept.
        if (scopeFromUI.getNumber() == null) {
            scopeFromUI.setNumber(dto.getFieldNum());
        }
        dto.setIScopeInfo(scopeFromUI);
        if (scopeFromUI.isFloat()) {
            // Unlike parsing, which keeps the typed text, this shows the numeric offset itself as
            // the start position.
            dto.setFloatStartPosDisplay(String.valueOf(scopeFromUI.getFloat_offset()));
        }
    }

    /** Shows enum values by their current names: the stored value is the enum value's number. */
    public static void correctEnumDisplay(IScopeInfo scopeInfo, EnumBean enumBean) {
        if (enumBean == null) {
            return;
        }
        // Each condition list is rebuilt. An entry whose value text is a key of the enum map gets
        // that enum value's name as its second value, while entries with a null or unknown value
        // are kept as they are.
        for (FieldScope fs : scopeInfo.getFieldScopes()) {
            List<ScopeEntry> fixed = new ArrayList<>();
            for (ScopeEntry e : fs.getScopes()) {
                EnumValueBean v = e.getValue() == null ? null : enumBean.getEnumValueBeanMap().get(e.getValue().toString());
                fixed.add(v == null ? e : new ScopeEntry(e.getCp(), e.getValue(), v.getNameString(), e.isOr()));
            }
            fs.setScopes(fixed);
        }
    }
}
