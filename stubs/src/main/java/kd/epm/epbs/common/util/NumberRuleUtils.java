// Stand-in for the maker's base-service module (kd.epm.epbs.common): the rule numbers must follow (letters, digits, "_", "." and "-"; at most 50).
package kd.epm.epbs.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class NumberRuleUtils {

    private static final String REGEX = "^[A-Za-z0-9_.\\-]{1,50}$";

    public static String getMessage() {
        return ResManager.loadKDString("编码只能由字母、数字、“_”、“.”和“-”组成，且不超过50个字符。", "NumberRuleUtils_0", "epm-epbs-common");
    }

    public static boolean checkNumber(String number) {
        return checkNumber(number, REGEX);
    }

    public static boolean checkNumber(String number, String regEx) {
        return number != null && Pattern.matches(regEx, number);
    }

    /** Checks the form's number; a failure shows the rule as a tip. */
    public static boolean checkNumber(IFormView view) {
        Object number = view.getModel().getValue("number");
        if (number == null || checkNumber(number.toString())) {
            return true;
        }
        view.showTipNotification(getMessage());
        return false;
    }
}
