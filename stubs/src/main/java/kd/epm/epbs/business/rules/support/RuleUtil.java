// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support): rule numbers and the script text of scopes and expressions.
package kd.epm.epbs.business.rules.support;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public class RuleUtil {
    /** Letters, digits and underscores only. */
    public static void checkCodeNumber(String number) {
        if (number == null || !number.matches("[A-Za-z0-9_]+")) {
            throw new KDBizException(ResManager.loadKDString("编码只能由字母、数字和下划线组成。", "RuleUtil_0", "epm-epbs-business"));
        }
    }

    public static boolean existNumber(Collection<String> numbers, String number) {
        return numbers.stream().anyMatch(n -> n != null && n.equalsIgnoreCase(number));
    }

    /** scope(['DIM', ['M1','M2'], ['EX1']], ...) */
    public static String convertScope2Js(List<RuleScopeDim> scope) {
        if (scope == null) {
            return "scope();";
        }
        return "scope(" + scope.stream().map(d -> "['" + d.getNumber() + "', " + members(d.getMembers()) + ", " + members(d.getExcepts()) + "]")
                .collect(Collectors.joining(", ")) + ");";
    }

    /** One line per expression item: from/to(['MODEL', 'FIELD', ['M1']], ...) */
    public static String convertExpression2Js(List<RuleExpressionItem> items) {
        if (items == null) {
            return "";
        }
        return items.stream().map(i -> String.valueOf(i.getFactorFlag()).toLowerCase() + "('" + i.getModel().getNumber() + "', "
                + i.getRuleFactors().stream().map(f -> "['" + f.getNumber() + "', " + members(f.getMembers()) + "]").collect(Collectors.joining(", "))
                + ");").collect(Collectors.joining(System.lineSeparator()));
    }

    private static String members(List<RuleMember> members) {
        if (members == null) {
            return "[]";
        }
        return members.stream().map(m -> "'" + (m.getNumber() != null ? m.getNumber() : m.getText()) + "'").collect(Collectors.joining(",", "[", "]"));
    }

    /** A Date from a date, a millisecond number, or text (yyyy-MM-dd[ HH:mm:ss]); null when there is no value. */
    public static Date convertDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.matches("\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException("日期格式不正确：" + text);
        }
    }

    /** The filter as text: "field compare value[,value]" per row, joined by " and " (entity names the rows' object). */
    public static String getFilterConditionDesc(String entity, FilterCondition condition) {
        if (condition == null || condition.getFilterRow() == null) {
            return "";
        }
        return condition.getFilterRow().stream()
                .map(r -> r.getFieldName() + " " + r.getCompareType() + " " + (r.getValue() == null ? ""
                        : r.getValue().stream().map(String::valueOf).collect(Collectors.joining(","))))
                .collect(Collectors.joining(" and "));
    }

    /** How a stored value is shown: dates as yyyy-MM-dd (with time in multi models), numbers without trailing zeros. */
    public static String getShowValue(BizModelErDataTypeEnum type, Object value, boolean multiModel) {
        if (value == null) {
            return "";
        }
        if (type == BizModelErDataTypeEnum.DATETIME) {
            Date date = convertDate(value);
            return date == null ? "" : new SimpleDateFormat(multiModel ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
        }
        if (type == BizModelErDataTypeEnum.NUMBER || type == BizModelErDataTypeEnum.CURRENCY || type == BizModelErDataTypeEnum.RATIO) {
            try {
                return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return value.toString();
            }
        }
        return value.toString();
    }
}
