/*
 * Finds a formula in the list held by the EmrFormulaConfig singleton by matching its number
 * without regard to case. The matching entry's number, name, guidepage and param values are
 * wrapped in a new Formula, and the first match in list order wins.
 */
package kd.epm.emr.business.util;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.formula.register.EmrFormulaConfig;
import kd.epm.epbs.business.model.formula.Formula;

/** Loads the app's registered resources; here the report formulas by number. */
public class ResourcesLoaderUtil {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private ResourcesLoaderUtil() {
    }

    /** The registered formula of the number (in any case), or null when there is none. */
    @SuppressWarnings("unchecked")
    public static Formula getFormulaByNumber(String number) {
        for (Map<String, Object> f : EmrFormulaConfig.getInstance().getFormulaList()) {
            // String.valueOf lets a number held as a non-string compare by its text; a null
            // argument never matches, so the method ends in null.
            if (String.valueOf(f.get("number")).equalsIgnoreCase(number)) {
                return new Formula(String.valueOf(f.get("number")), (String) f.get("name"), (String) f.get("guidepage"),
                        (List<Map<String, Object>>) f.get("param"));
            }
        }
        return null;
    }
}
