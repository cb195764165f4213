package kd.epm.emr.business.report.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** What a report scheme decides for its reports. */
public class ReportSchemeProvider {
    /** The number of the scheme's main dimension (the one reports are filled per member of), or null. */
    public static String getMainDImNum(long rptSchemeId) {
        DynamicObject row = QueryServiceHelper.queryOne("emr_rptscheme", "id,maindimension.number",
                new QFilter[] {new QFilter("id", "=", rptSchemeId)});
        return row == null ? null : row.getString("maindimension.number");
    }
}
