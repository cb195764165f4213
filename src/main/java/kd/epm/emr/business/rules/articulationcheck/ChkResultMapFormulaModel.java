/*
 * Maps each V formula of one checked side to its value and builds a text with the V formulas
 * replaced by #1, #2 and so on; init must run before the map or getAbstractFormula hold anything.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The values of one side of a checked formula: the side's V formulas become #1, #2... in the
 * abstract formula, and each maps to its value (the result holds the values in V order, joined by ";").
 */
public class ChkResultMapFormulaModel extends LinkedHashMap<String, String> {
    private final String formula;
    private final String result;
    private String abstractFormula;

    public ChkResultMapFormulaModel(String formula, String result) {
        this.formula = formula;
        this.result = result;
    }

    /**
     * Example: formula V("A","X") - V("A","Y") with result "10; 4" gives #1=10, #2=4 and the text
     * #1 - #2; a missing value becomes 0 and extra values are ignored.
     */
    public void init() {
        clear();
        List<String> vs = ChkFormulaServiceHelper.getVList(formula);
        String[] values = result == null ? new String[0] : result.split(";");
        String text = formula;
        for (int i = 0; i < vs.size(); i++) {
            String key = "#" + (i + 1);
            text = text.replace(vs.get(i), key);
            put(key, i < values.length ? values[i].trim() : "0");
        }
        abstractFormula = text;
    }

    public String getAbstractFormula() {
        return abstractFormula;
    }
}
