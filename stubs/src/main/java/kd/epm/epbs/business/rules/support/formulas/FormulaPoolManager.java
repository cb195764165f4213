// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.formulas): the formulas parsed out of one expression.
package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormulaPoolManager implements Iterable<IFormula> {
    private final List<IFormula> formulas = new ArrayList<>();

    public void add(IFormula formula) {
        formulas.add(formula);
    }

    @Override
    public Iterator<IFormula> iterator() {
        return formulas.iterator();
    }
}
