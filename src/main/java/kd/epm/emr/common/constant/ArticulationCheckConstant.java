package kd.epm.emr.common.constant;

import java.util.regex.Pattern;

/** Keys and patterns of the articulation check pages. */
public class ArticulationCheckConstant {
    /** A formula is invalid where it holds an operator next to another or an empty bracket pair. */
    public static final Pattern INVALID_FORMULA_PATTERN = Pattern.compile("[+\\-*/]{2,}|\\(\\s*\\)|^[*/]|[+\\-*/]$");
}
