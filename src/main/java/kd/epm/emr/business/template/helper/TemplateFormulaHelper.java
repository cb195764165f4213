/*
 * Sends a fixed list of formula function names and their descriptions to a spread control in one
 * registerFormula call.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/** The functions a template's cell formulas may use, registered with the spread so it can offer and check them. */
public class TemplateFormulaHelper {
    /**
     * Each entry is a function name followed by its description, in the order they are sent.
     */
    static final String[][] FUNCTIONS = {
            {"GETPOVDIM", "取页面维成员"},
            {"GETMEMBER", "取维度成员"},
            {"GETVALUE", "取数"},
            {"SUM", "求和"},
            {"IF", "条件"}};

    public static void registerFormula(IClientViewProxy proxy, String spreadKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Builds one name/description map per entry and keeps the array's order.
        for (String[] f : FUNCTIONS) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", f[0]);
            m.put("description", f[1]);
            list.add(m);
        }
        proxy.invokeControlMethod(spreadKey, "registerFormula", list);
    }
}
