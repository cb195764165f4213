/*
 * Projects the registered formulas into flat string maps for the formula panel, one per formula in
 * registration order. Number, name, catalog and guide page are kept, and the parameter list is
 * left out.
 */
package kd.epm.emr.business.formula.register;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The formulas the report formula panel lists: number, name, catalog and guide page (a fresh list each time). */
public class EmrFormulaRegisterHelper {
    public static List<Map<String, String>> getRptShowFxPlanelFormulaList() {
        List<Map<String, String>> list = new ArrayList<>();
        // Values are copied into new maps, so the panel may change them without touching the
        // shared config.
        for (Map<String, Object> f : EmrFormulaConfig.getInstance().getFormulaList()) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("number", (String) f.get("number"));
            m.put("name", (String) f.get("name"));
            m.put("catalog", (String) f.get("catalog"));
            m.put("guidepage", (String) f.get("guidepage"));
            list.add(m);
        }
        return list;
    }
}
