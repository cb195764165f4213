// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.log): the recorded runs of a rule as text.
package kd.epm.epbs.business.rules.support.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScriptDebugLogInfoUtil {
    /** One line per stored run (epbs_ruleexeclog) of the rule. */
    public static String formatDebugLogInfo(String ruleId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("epbs_ruleexeclog", "id,result,segments",
                new QFilter[]{new QFilter("rule", "=", Long.valueOf(ruleId))})) {
            sb.append(sb.length() == 0 ? "" : System.lineSeparator()).append(row.getString("segments")).append(" segment(s): ")
                    .append(row.getString("result"));
        }
        return sb.toString();
    }
}
