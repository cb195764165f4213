package kd.epm.emr.business.formula.register;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The report formulas of the app: number, name, the guide page that sets their parameters, and the parameters. */
public class EmrFormulaConfig {
    private static final EmrFormulaConfig INSTANCE = new EmrFormulaConfig();
    private final List<Map<String, Object>> formulas = new ArrayList<>();

    private EmrFormulaConfig() {
        add("getvalue", "取数", null, "model", "bizmodel", "members");
        add("getpovdim", "取页面维成员", null, "dimension");
        add("getmember", "取维度成员", null, "dimension", "member");
        add("sum", "求和", null);
    }

    private void add(String number, String name, String guidepage, String... params) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("number", number);
        f.put("name", name);
        f.put("guidepage", guidepage);
        List<Map<String, Object>> ps = new ArrayList<>();
        for (String p : params) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("number", p);
            ps.add(one);
        }
        f.put("param", ps);
        formulas.add(f);
    }

    public static EmrFormulaConfig getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> getFormulaList() {
        return Collections.unmodifiableList(formulas);
    }
}
