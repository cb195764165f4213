// Stand-in for the maker's base-service module (kd.epm.epbs.business.relation.storage.filter): compares a stored value with a filter operand.
package kd.epm.epbs.business.relation.storage.filter;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public class DataCompareUtils {
    /** Whether value passes "value <compare> operand"; compare is the operator text (=, !=, <>, >, >=, <, <=, in, not in, like). */
    public static boolean matchSuite(Object value, Object operand, Object compare, BizModelErDataTypeEnum type) {
        String op = compare == null ? "=" : compare.toString().trim().toLowerCase();
        if (op.equals("in") || op.equals("not in")) {
            Collection<?> values = operand instanceof Collection ? (Collection<?>) operand
                    : Arrays.asList(String.valueOf(operand).split(","));
            boolean in = values.stream().anyMatch(v -> String.valueOf(v).trim().equals(String.valueOf(value)));
            return op.equals("in") == in;
        }
        if (op.equals("like")) {
            return value != null && String.valueOf(value).contains(String.valueOf(operand).replace("%", ""));
        }
        int cmp;
        try {
            cmp = new BigDecimal(String.valueOf(value)).compareTo(new BigDecimal(String.valueOf(operand)));
        } catch (NumberFormatException e) {
            cmp = String.valueOf(value).compareTo(String.valueOf(operand));
        }
        switch (op) {
            case "!=":
            case "<>":
                return cmp != 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            default:
                return cmp == 0;
        }
    }
}
