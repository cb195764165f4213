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
        return text == null ? cp : ResManager.loadKDString(text, "CondFilterHelper_" + cp.replace(' ', '_'), "epm-emr-business");
    }

    /** The operators a field of that type offers. */
    public static List<String> getValidCPbyDataType(BizModelErDataTypeEnum type) {
        if (type == null) {
            type = BizModelErDataTypeEnum.STRING;
        }
        switch (type) {
            case INTEGER: case LONG: case NUMBER: case CURRENCY: case RATIO: case DATETIME:
                return Arrays.asList("=", "!=", ">", ">=", "<", "<=", "is null", "is not null");
            case ENUMTP: case BOOLEAN:
                return Arrays.asList("=", "!=", "in", "not in", "is null", "is not null");
            default:
                return Arrays.asList("=", "!=", "like", "not like", "in", "not in", "is null", "is not null");
        }
    }

    /** A condition value as kept: numbers as BigDecimal, booleans as Boolean, other text as typed. */
    public static Object convertValue(BizModelErDataTypeEnum type, String value, String display) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        if (type != null) {
            switch (type) {
                case INTEGER: case LONG: case NUMBER: case CURRENCY: case RATIO:
                    return value.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(value) : value;
                case BOOLEAN:
                    return Boolean.valueOf("true".equalsIgnoreCase(value) || "1".equals(value));
                default:
                    break;
            }
        }
        return value;
    }

    /** Text with the separators put on lines of their own. */
    public static String transToMultiLine(String separator, String text) {
        return text == null ? null : text.replace(separator, "\n");
    }

    /** A scope holding the field's condition. */
    public static IScopeInfo getFieldScope(String fieldNum, FieldScope fieldScope) {
        ScopeInfo s = new ScopeInfo();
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
        return scope.isFloat() || scope.getFieldScopes().stream().anyMatch(f -> !f.getScopes().isEmpty());
    }

    /** A condition as shown: "大于 5 或 等于 A", or its sum title. */
    public static String transScopeInfo(IScopeInfo scope) {
        if (scope == null) {
            return "";
        }
        FieldScope fs = scope.getFieldScope();
        if (fs == null) {
            return "";
        }
        if (fs.isSum() && fs.getSumTitle() != null) {
            return fs.getSumTitle();
        }
        List<String> parts = new ArrayList<>();
        for (FieldScope.ScopeEntry e : fs.getScopes()) {
            String one = transCP(e.getCp()) + (e.getCp().startsWith("is ") ? "" : " " + e.ofDispValue());
            parts.add(parts.isEmpty() ? one : (e.isOr() ? ResManager.loadKDString("或", "CondFilterHelper_or", "epm-emr-business")
                    : ResManager.loadKDString("且", "CondFilterHelper_and", "epm-emr-business")) + " " + one);
        }
        return String.join(" ", parts);
    }
}
