/*
 * Reads a global switch of the data query page from the system parameter service.
 */
package kd.epm.emr.business.analysis;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

/** System parameters of the analysis pages. */
public class AnalysisParamHelper {

    /** Global parameter: whether the data query page shows the BI (pivot) analysis instead of light analysis. */
    public static final String SHOW_FARPIVOT = "isshowfarpivot";

    public static boolean isShowFarpivot() {
        // The parameter is read again on every call; nothing is cached here.
        return ParamSettingServiceHelper.getBoolean(0L, SHOW_FARPIVOT);
    }
}
