/*
 * Base of the builders that fill a selection page. A subclass supplies the column list and the
 * rows of cells, and the static helpers derive column keys from column numbers.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import java.util.List;
import java.util.Locale;

import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskCustomColData;

/** Supplies the columns and rows of the rule task selection page (emr_custom_f7page). */
public abstract class AbstractRuleTaskCustomBuilder {

    /** The columns of the page. */
    public abstract List<FieldInfo> getFileds();

    /** One list of cells per row. */
    public abstract List<List<RuleTaskCustomColData>> getData();

    /** The control key of a column (e.g. "number" gives "col_number"). */
    public static String getSignByNumber(String number) {
        // Locale.ENGLISH keeps the key independent of the server locale. Chained with
        // getHiddenValue, "type" becomes "col_type_hidden".
        return "col_" + number.toLowerCase(Locale.ENGLISH);
    }

    /** The number of a column shown only to auditors ("type" gives "type_hidden"). */
    public static String getHiddenValue(String number) {
        return number + "_hidden";
    }
}
