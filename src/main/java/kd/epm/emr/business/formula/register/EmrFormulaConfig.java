/*
 * Builds the fixed formula registry once, as a singleton. The constructor registers each formula
 * as a map of number, name, guide page and parameter descriptors, then tags every formula with its
 * catalog. Readers get the formula list, the set of numbers and the catalog list. The catalog
 * numbers tagged here are the ones getCatalogList offers besides "all".
 */
package kd.epm.emr.business.formula.register;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The report formulas of the app: number, name, the guide page that sets their parameters, and the parameters. */
public class EmrFormulaConfig {
    /** Formula number -> the catalog it is listed under. */
    private static final Map<String, String> CATALOGS = new LinkedHashMap<>();
    /**
     * Static fields initialise in order, so CATALOGS already exists when this constructor fills
     * it; declaring INSTANCE above CATALOGS would make the constructor throw NullPointerException.
     */
    private static final EmrFormulaConfig INSTANCE = new EmrFormulaConfig();
    private final List<Map<String, Object>> formulas = new ArrayList<>();

    private EmrFormulaConfig() {
        // Every guide page is null here; the varargs are the parameter numbers in order, e.g.
        // getvalue gets model, bizmodel and members.
        add("getvalue", "取数", null, "model", "bizmodel", "members");
        add("getpovdim", "取页面维成员", null, "dimension");
        add("getmember", "取维度成员", null, "dimension", "member");
        add("sum", "求和", null);
        add("RPTINFO", "报表信息", null, "info", "property");
        CATALOGS.put("getvalue", "data");
        CATALOGS.put("getpovdim", "dim");
        CATALOGS.put("getmember", "dim");
        CATALOGS.put("sum", "math");
        CATALOGS.put("RPTINFO", "report");
        // This runs after every add, so each formula map gets a catalog entry; a number missing
        // from CATALOGS would get a null catalog.
        formulas.forEach(f -> f.put("catalog", CATALOGS.get((String) f.get("number"))));
    }

    /** The catalogs of the formula panel (number, name), "all" first. */
    public List<Map<String, String>> getCatalogList() {
        String[][] cats = {{"all", "全部"}, {"data", "取数函数"}, {"dim", "维度函数"}, {"math", "数学函数"}, {"report", "报表函数"}};
        List<Map<String, String>> list = new ArrayList<>();
        // A new list and new maps are built on each call, so callers may change them.
        for (String[] c : cats) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("number", c[0]);
            m.put("name", c[1]);
            list.add(m);
        }
        return list;
    }

    /** The numbers of the registered formulas. */
    public java.util.Set<String> getFormulaNumberSet() {
        // Numbers are kept in registration order, and a duplicate number would appear only once.
        java.util.Set<String> set = new java.util.LinkedHashSet<>();
        formulas.forEach(f -> set.add((String) f.get("number")));
        return set;
    }

    private void add(String number, String name, String guidepage, String... params) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("number", number);
        f.put("name", name);
        f.put("guidepage", guidepage);
        List<Map<String, Object>> ps = new ArrayList<>();
        // Each parameter starts as a mandatory text field named after its number; only the cases
        // below change its type.
        for (String p : params) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("number", p);
            one.put("name", p);
            one.put("type", "textfield");
            one.put("mustinput", true);
            // dimension becomes a base data picker over epbs_dimension; info and property become
            // combo boxes whose items map a stored key to its display label.
            if ("dimension".equals(p)) {
                one.put("type", "basedatafield");
                one.put("value", "epbs_dimension");
            } else if ("info".equals(p) || "property".equals(p)) {
                Map<String, String> items = new LinkedHashMap<>();
                if ("info".equals(p)) {
                    items.put("entity", "编制主体");
                    items.put("template", "报表模板");
                    items.put("period", "期间");
                } else {
                    items.put("number", "编码");
                    items.put("name", "名称");
                    items.put("defcurrency", "默认币");
                }
                one.put("type", "combofield");
                one.put("items", items);
            }
            ps.add(one);
        }
        f.put("param", ps);
        formulas.add(f);
    }

    public static EmrFormulaConfig getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> getFormulaList() {
        // This is a read-only view of the shared list, but the formula maps inside stay mutable
        // and are the same objects for every caller, so they must not be changed.
        return Collections.unmodifiableList(formulas);
    }
}
