/*
 * Bundle of what a sheet operation of the first analysis version needs: the spread invoker, the
 * analysis sheet and the member analysis service. The data block to fill is worked out from the
 * sheet when asked.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import kd.epm.emr.business.adanalytics.spread.MemberAnalysisService;
import kd.epm.emr.business.spread.SpreadEasyInvoker;

/** What a sheet operation of the first analysis version needs: the sheet, the invoker and the analysis service. */
public class SpreadInput {
    private SpreadEasyInvoker invoker;
    private AnalysisSheet sheet;
    private MemberAnalysisService service;

    public SpreadEasyInvoker getInvoker() { return invoker; }
    public void setInvoker(SpreadEasyInvoker invoker) { this.invoker = invoker; }
    public AnalysisSheet getSheet() { return sheet; }
    public void setSheet(AnalysisSheet sheet) { this.sheet = sheet; }
    public MemberAnalysisService getService() { return service; }
    public void setService(MemberAnalysisService service) { this.service = service; }
    /** The data block of the sheet to fill. */
    public RangeWindow getRangeWindow() {
        // Built on every call from the sheet as it is now, not stored, so call it after setSheet
        // and again after the sheet changes.
        return kd.epm.emr.business.adanalytics.spreadv2.base.TableSheetHelper.createRangeWindow(sheet);
    }
}
