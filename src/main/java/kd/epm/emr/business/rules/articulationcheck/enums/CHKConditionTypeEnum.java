/*
 * Parses the condition prefix of a member expression in a V formula and splits it into the
 * condition and its value, which the value computation turns into an equals or in filter.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.epm.epbs.common.util.Pair;

/**
 * Conditions a text field of a V formula may carry instead of a member: "=2024" equals 2024,
 * "in2024,2023" is one of 2024 and 2023. The code opens the expression.
 */
public enum CHKConditionTypeEnum {
    EQUALS("=", "等于"), INCLUDE("in", "包含");

    private final String code;
    private final String name;

    CHKConditionTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The condition an expression opens with; null when it has none. */
    public static CHKConditionTypeEnum getByExpression(String expression) {
        if (expression == null) {
            return null;
        }
        // The first code the expression starts with wins; "=" and "in" differ in their first
        // character, so at most one of them can match.
        for (CHKConditionTypeEnum e : values()) {
            if (expression.startsWith(e.code)) {
                return e;
            }
        }
        return null;
    }

    /** The condition and the value after it; null when the expression has no condition. */
    public static Pair<CHKConditionTypeEnum, String> getCodeValueByExpression(String expression) {
        CHKConditionTypeEnum e = getByExpression(expression);
        // The value is everything after the code and is not trimmed: "in2024,2023" gives INCLUDE
        // and "2024,2023", which the caller splits on commas.
        return e == null ? null : Pair.onePair(e, expression.substring(e.code.length()));
    }

    /** The text shown for an expression: the condition's name and the value ("包含 2024,2023"), or the expression itself. */
    public static String getCodeByExpression(String expression) {
        Pair<CHKConditionTypeEnum, String> p = getCodeValueByExpression(expression);
        // An expression without a condition, such as a plain member number, is shown unchanged.
        return p == null ? expression : p.p1.name + " " + p.p2;
    }
}
