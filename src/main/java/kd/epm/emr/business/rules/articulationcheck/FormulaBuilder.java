/*
 * Collects formula texts in the order they are added; transToFormulaJudge feeds it one
 * template-free formula per sign.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.ArrayList;
import java.util.List;

/** Collects the V formulas met while a formula text is translated. */
public class FormulaBuilder {
    private final List<String> formulas = new ArrayList<>();

    public FormulaBuilder add(String formula) {
        formulas.add(formula);
        return this;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getFormulas() {
        return formulas;
    }
}
