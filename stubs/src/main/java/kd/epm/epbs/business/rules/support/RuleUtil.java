// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support): rule numbers and the script text of scopes and expressions.
package kd.epm.epbs.business.rules.support;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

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
}
