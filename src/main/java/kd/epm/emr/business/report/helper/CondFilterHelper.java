/*
 * Supports condition settings of relation areas: operator codes map to shown text, each field type
 * offers its own operators, and typed values are converted to the kind they are stored as.
 * FieldScope conditions are rendered as text joined by or/and. Condition columns are encoded as
 * "dim!dimension!field" or "fld!field" keys, built in getCondFieldComboItems and read back by the
 * two parser methods. Condition entry rows are checked with verifyFilterCond and turned into a
 * CondFilterDomain, and a single entry becomes an EPDMFilter.
 */
package kd.epm.emr.business.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

/** Field conditions of relation areas: the operators a field type offers, how values are kept and how a condition is shown. */
public class CondFilterHelper {
    /**
     * Maps each operator code to its default shown text; it is filled once in the static block and
     * only read afterwards.
     */
    private static final Map<String, String> CP_TEXT = new LinkedHashMap<>();

    static {
        String[][] t = {{"=", "等于"}, {"!=", "不等于"}, {">", "大于"}, {">=", "大于等于"}, {"<", "小于"}, {"<=", "小于等于"},
                {"like", "包含"}, {"not like", "不包含"}, {"in", "在范围内"}, {"not in", "不在范围内"},
                {"is null", "为空"}, {"is not null", "不为空"}};
        for (String[] e : t) {
            CP_TEXT.put(e[0], e[1]);
        }
    }

    /** The operator as shown. */
    public static String transCP(String cp) {
        String text = CP_TEXT.get(cp);
        // Unknown codes are returned as they are. Known ones use a resource key built from the
        // code with spaces as underscores, e.g. "not like" gives "CondFilterHelper_not_like", and
        // the mapped text is the default.
        return text == null ? cp : ResManager.loadKDString(text, "CondFilterHelper_" + cp.replace(' ', '_'), "epm-emr-business");
    }

    /** The operators a field of that type offers. */
    public static List<String> getValidCPbyDataType(BizModelErDataTypeEnum type) {
        if (type == null) {
            // A null type is treated as text.
            type = BizModelErDataTypeEnum.STRING;
        }
        switch (type) {
            case INTEGER: case LONG: case NUMBER: case CURRENCY: case RATIO: case DATETIME:
                // Ordered types, dates included, get comparisons but no like or in.
                return Arrays.asList("=", "!=", ">", ">=", "<", "<=", "is null", "is not null");
            case ENUMTP: case BOOLEAN:
                // Enum and boolean fields get value lists but no ordering.
                return Arrays.asList("=", "!=", "in", "not in", "is null", "is not null");
            default:
                // All other types get the text operators.
                return Arrays.asList("=", "!=", "like", "not like", "in", "not in", "is null", "is not null");
        }
    }

    /** A condition value as kept: numbers as BigDecimal, booleans as Boolean, other text as typed. */
    public static Object convertValue(BizModelErDataTypeEnum type, String value, String display) {
        if (value == null || value.isEmpty()) {
            // Null or empty values are returned unchanged.
            return value;
        }
        if (type != null) {
            switch (type) {
                case INTEGER: case LONG: case NUMBER: case CURRENCY: case RATIO:
                    // Only plain decimals convert, e.g. "-12.5" gives a BigDecimal, while "1e3",
                    // "+5" and ".5" stay strings.
                    return value.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(value) : value;
                case BOOLEAN:
                    // "TRUE" or "1" gives true and any other text gives false, e.g. "yes" gives
                    // false.
                    return Boolean.valueOf("true".equalsIgnoreCase(value) || "1".equals(value));
                default:
                    break;
            }
        }
        // Dates, text and a null type keep the value as typed.
        return value;
    }

    /** Text with the separators put on lines of their own. */
    public static String transToMultiLine(String separator, String text) {
        // Every occurrence is replaced, e.g. ";" on "a;b" gives "a\nb".
        return text == null ? null : text.replace(separator, "\n");
    }

    /** A scope holding the field's condition. */
    public static IScopeInfo getFieldScope(String fieldNum, FieldScope fieldScope) {
        ScopeInfo s = new ScopeInfo();
        // The number may be null, as the rendering helpers pass.
        s.setNumber(fieldNum);
        if (fieldScope != null) {
            s.addFieldScope(fieldScope);
        }
        return s;
    }

    /** Whether the scope floats or holds at least one condition. */
    public static boolean isNotEmptyScope(IScopeInfo scope) {
        if (scope == null) {
            return false;
        }
        // A floating scope counts even without conditions; otherwise some field scope must hold at
        // least one entry.
        return scope.isFloat() || scope.getFieldScopes().stream().anyMatch(f -> !f.getScopes().isEmpty());
    }

    /** A field condition as shown (see transScopeInfo(IScopeInfo)). */
    public static String transScopeInfo(FieldScope fieldScope) {
        // The condition is wrapped in a scope with no number so the IScopeInfo rendering is
        // reused.
        return fieldScope == null ? "" : transScopeInfo(getFieldScope(null, fieldScope));
    }

    /** A condition as shown: "大于 5 或 等于 A", or its sum title. */
    public static String transScopeInfo(IScopeInfo scope) {
        if (scope == null) {
            return "";
        }
        // Only the scope's own field scope is rendered, not every entry of getFieldScopes.
        FieldScope fs = scope.getFieldScope();
        if (fs == null) {
            return "";
        }
        // A sum with a title shows only the title; a sum without a title falls through and shows
        // its entries.
        if (fs.isSum() && fs.getSumTitle() != null) {
            return fs.getSumTitle();
        }
        List<String> parts = new ArrayList<>();
        for (FieldScope.ScopeEntry e : fs.getScopes()) {
            // Operators starting with "is " carry no value; the others add a space and the entry's
            // display value.
            String one = transCP(e.getCp()) + (e.getCp().startsWith("is ") ? "" : " " + e.ofDispValue());
            // The first entry has no joiner, and each later entry uses its own or flag, e.g. "> 5"
            // followed by an or-entry "= A" gives the greater-than text, "5", the or text, then
            // the equals text and "A".
            parts.add(parts.isEmpty() ? one : (e.isOr() ? ResManager.loadKDString("或", "CondFilterHelper_or", "epm-emr-business")
                    : ResManager.loadKDString("且", "CondFilterHelper_and", "epm-emr-business")) + " " + one);
        }
        return String.join(" ", parts);
    }

    /** The dimension of a condition column ("dim!dimension!field"), or null for a plain field ("fld!field"). */
    public static String getDimNumberFromCondField(String condField) {
        String[] p = condField == null ? new String[0] : condField.split("!");
        // "dim!Entity!org" gives "Entity"; "fld!amount" or any key without exactly three parts
        // gives null.
        return p.length == 3 && "dim".equals(p[0]) ? p[1] : null;
    }

    /** The field of a condition column. */
    public static String getFieldNumberFromCondField(String condField) {
        String[] p = condField == null ? new String[0] : condField.split("!");
        // The last part is the field, e.g. "dim!Entity!org" gives "org" and "fld!amount" gives
        // "amount"; text without "!" is returned whole.
        return p.length == 0 ? null : p[p.length - 1];
    }

    /** The columns of the area's relation model a condition can be set on. */
    public static java.util.List<kd.bos.form.field.ComboItem> getCondFieldComboItems(long modelId, kd.epm.emr.business.template.areasetting.IDataAreaSetting area) {
        java.util.List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        // A null area or one that is not a relation area yields no columns.
        kd.epm.epbs.common.model.bean.BizModelBean bizModel = area == null || !area.isRelation() ? null
                : kd.epm.epbs.common.model.cache.EpbsModelCacheHelper.get(modelId).getBizModelByNum(area.getRelationAreaInfo().getRelationModel());
        if (bizModel == null) {
            return items;
        }
        for (kd.epm.epbs.common.model.bean.IBizModelDim f : bizModel.getBizModelDimCollection(true)) {
            // Dimension-backed columns get the three-part key and plain fields the two-part key
            // that the parsers read.
            String key = f.getDimensionBean() != null ? "dim!" + f.getDimensionBean().getNumber() + "!" + f.getNumber() : "fld!" + f.getNumber();
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(f.getName()), key));
        }
        return items;
    }

    /** Why the condition rows cannot be applied (a row without a column or value), or null. */
    public static String verifyFilterCond(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        // The first failing row decides the message, with rows counted from 1.
        for (int i = 0; i < rows.size(); i++) {
            kd.bos.dataentity.entity.DynamicObject r = rows.get(i);
            String field = r.getString("condfield");
            String cp = r.getString("cond");
            if (field == null || field.isEmpty()) {
                return ResManager.loadKDString("第%s行未选择过滤字段。", "CondFilterHelper_1", "epm-emr-business", i + 1);
            }
            // A value is needed unless the operator starts with "is "; a row with no operator also
            // needs one.
            if ((cp == null || !cp.startsWith("is ")) && (r.getString("condvalue") == null || r.getString("condvalue").isEmpty())) {
                return ResManager.loadKDString("第%s行未设置过滤值。", "CondFilterHelper_2", "epm-emr-business", i + 1);
            }
        }
        return null;
    }

    /** The condition rows as a domain: one dimension per column, its members the values (comma-separated) of the row. */
    public static kd.epm.emr.common.spread.domain.CondFilterDomain toCondFilterDomain(long modelId, kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        kd.epm.emr.common.spread.domain.CondFilterDomain domain = new kd.epm.emr.common.spread.domain.CondFilterDomain();
        for (kd.bos.dataentity.entity.DynamicObject r : rows) {
            String field = r.getString("condfield");
            // Rows without a column are skipped here; verifyFilterCond is the one that reports
            // them.
            if (field == null || field.isEmpty()) {
                continue;
            }
            String dim = getDimNumberFromCondField(field);
            String fieldNum = getFieldNumberFromCondField(field);
            // A plain field uses its field number as the dimension number too; the row's operator
            // goes with the dimension.
            kd.epm.emr.common.spread.model.Dimension d = new kd.epm.emr.common.spread.model.Dimension(fieldNum, dim == null ? fieldNum : dim,
                    r.getString("cond"), fieldNum, fieldNum, null);
            String values = r.getString("condvalue");
            if (values != null) {
                // Values are split on commas without trimming, so "A, B" gives members "A" and "
                // B", each with that text as number and name.
                for (String v : values.split(",")) {
                    d.addMember(new kd.epm.emr.common.spread.model.DimMember(v, v, null, null, null));
                }
            }
            domain.addDimension(d);
        }
        return domain;
    }

    /** The one value of a scope that is a single "=" condition, or null. */
    public static Object getSingleValue(FieldScope scope) {
        // Only exactly one "=" entry gives a value; "in", or two entries, gives null.
        return scope != null && scope.getScopes().size() == 1 && "=".equals(scope.getScopes().get(0).getCp())
                ? scope.getScopes().get(0).getValue() : null;
    }

    /** Whether the scope is the single condition "is null". */
    public static boolean isNullValue(FieldScope scope) {
        // Exactly one entry is required, so "is null" combined with another entry gives false.
        return scope != null && scope.getScopes().size() == 1 && "is null".equals(scope.getScopes().get(0).getCp());
    }

    /** Scope entries as shown, e.g. "大于 5 或 等于 A". */
    public static String transScopeEntries(List<FieldScope.ScopeEntry> entries) {
        FieldScope fs = new FieldScope();
        // The entries are copied, so the caller's list is never changed by the rendering.
        fs.setScopes(new ArrayList<>(entries));
        return transScopeInfo(getFieldScope(null, fs));
    }

    /** One condition as a data-platform filter on the field. */
    public static kd.epm.epbs.business.mservice.EPDMFilter getEPDMFilter(String fieldNum, FieldScope.ScopeEntry scope) {
        // "!=" is rewritten as "<>"; all other codes are passed unchanged.
        String cp = "!=".equals(scope.getCp()) ? "<>" : scope.getCp();
        return new kd.epm.epbs.business.mservice.EPDMFilter(fieldNum, cp, scope.getValue());
    }
}
