/*
 * Checks period variable expressions of the form $Cur, $Cur+n and $Cur-n, and builds the text a
 * variable member is shown with.
 */
package kd.epm.emr.business.report.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * Period variables in templates: "$Cur" is the current member of the report's period (or year),
 * "$Cur+1" / "$Cur-2" the ones that many after or before it.
 */
public class VarLogicHelper {
    public static final String VAR_SIGN = "$Cur";

    /** Null when the text is a variable expression, else why not. */
    public static String validateVarExpression(String text) {
        // The whole trimmed text must match, with an optional sign followed by one to four digits.
        // "$Cur+12" passes, while "$Cur+12345", "$Cur+" and null fail.
        if (text == null || !text.trim().matches("\\$Cur([+-]\\d{1,4})?")) {
            // The message is loaded by its resource key, in the user's language.
            return ResManager.loadKDString("变量表达式错误：格式为$Cur、$Cur+n或$Cur-n。", "VarLogicHelper_0", "epm-emr-business");
        }
        return null;
    }

    /** How a variable member is shown: the expression ("$Cur+1") or the name with its offset ("当前+1"). */
    public static String getNameByOffset(String name, String number, String type, int offset, boolean isExpression) {
        // Offset 2 gives "+2", -3 gives "-3" through String.valueOf, and 0 adds no suffix.
        String off = offset > 0 ? "+" + offset : offset < 0 ? String.valueOf(offset) : "";
        return (isExpression ? VAR_SIGN : name) + off;
    }

    public static String getNameByOffset(String name, String number, String type, Integer offset, boolean isExpression) {
        // A null offset is shown as no offset.
        return getNameByOffset(name, number, type, offset == null ? 0 : offset.intValue(), isExpression);
    }
}
