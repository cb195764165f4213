// Stand-in for the maker's base-service module (kd.epm.epbs.common): formula constants.
package kd.epm.epbs.common.constant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FormulaConstant {

    /** Formulas (by lower-case number) that take no parameters in the guide page. */
    public static final Set<String> IGNORFORMULAS = Collections.unmodifiableSet(new HashSet<>(java.util.Arrays.asList("if", "iferror", "round", "abs", "sum")));
}
