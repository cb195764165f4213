/*
 * Remaps old node ids to new ones after a rule task is copied or imported. It does this in two
 * places: the nodedata references of a container row's nodedetail entries, and the numbers
 * embedded in the task's flowstyle text. Both use the same old-to-new map and leave ids that have
 * no mapping unchanged.
 */
package kd.epm.emr.business.rules.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/** Rewrites node ids inside a copied or imported rule task. */
public class RuleImportHelper {
    /**
     * Matches every run of digits in the flow chart text. Any run equal to a mapped old id is
     * rewritten.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /** The children a container node keeps (nodedetail.nodedata) are pointed at the new node ids. */
    public static void replaceRuleDetailId(DynamicObject ruleRow, Map<Long, Long> oldNewIdMap) {
        for (DynamicObject detail : ruleRow.getDynamicObjectCollection("nodedetail")) {
            long old = detail.getLong("nodedata");
            // An id with no entry in the map is written back as it was.
            detail.set("nodedata", oldNewIdMap.getOrDefault(old, old));
        }
    }

    /** Every node id in the task's flow chart (flowstyle) is replaced with its new id. */
    public static void replaceTaskStyle(DynamicObject task, Map<Long, Long> oldNewIdMap) {
        String style = task.getString("flowstyle");
        if (style == null || style.isEmpty()) {
            return;
        }
        Matcher m = NUMBER.matcher(style);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String digits = m.group();
            // A digit run is parsed only if it fits in a long. That means fewer than 19 digits, or
            // exactly 19 digits not above Long.MAX_VALUE by string comparison. A 20-digit run
            // stays as text instead of throwing NumberFormatException.
            boolean fitsLong = digits.length() < 19
                    || (digits.length() == 19 && digits.compareTo(String.valueOf(Long.MAX_VALUE)) <= 0);
            Long newId = fitsLong ? oldNewIdMap.get(Long.valueOf(digits)) : null;
            // appendReplacement also copies the text between matches. The replacement is only
            // digits, so no dollar or backslash escaping is needed.
            m.appendReplacement(sb, newId == null ? digits : String.valueOf(newId));
        }
        // Copies the text after the last match, which would otherwise be lost.
        m.appendTail(sb);
        task.set("flowstyle", sb.toString());
    }
}
