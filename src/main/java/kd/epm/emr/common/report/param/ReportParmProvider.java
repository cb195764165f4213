package kd.epm.emr.common.report.param;

import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

/** The app parameters that decide how a report sheet behaves. */
public class ReportParmProvider {
    /** App parameter: report sheets are read only. */
    public static final String LOCK_SHEET = "is_lock_report_sheet";

    /** The whole sheet is locked: the app parameter says so for every report sheet. */
    public static boolean isLockSheet(ISheet sheet) {
        return sheet != null && ParamSettingServiceHelper.getBoolean(0L, LOCK_SHEET);
    }
}
