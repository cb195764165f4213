/*
 * Declares the work a page does when rows or columns of its spread change. It adjusts its area
 * settings, pushes the change to the client view, marks special cells, and may veto the operation
 * beforehand.
 */
package kd.epm.emr.business.report.service.floatreport;

import kd.bos.form.IClientViewProxy;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.AskExcuteInfo;

/** A sheet page whose data areas follow rows and columns inserted or deleted on its spread. */
public interface IAdjustAreaService {
    /** Adjusts the areas, sends the change to the spread and refreshes the formulas. */
    void updateRowAndCol(AskExcuteInfo askExcuteInfo);

    void adjustMultiAreaSetting(AskExcuteInfo askExcuteInfo);

    /**
     * The spread key names the spread control on the client view that receives the change.
     */
    void updateRowAndCol2View(IClientViewProxy view, String spreadKey, AskExcuteInfo excuteinfo);

    void markSpecialCells(AskExcuteInfo askExcuteInfo, boolean isMark);

    /** Cancels the event when the insert or delete is not allowed. */
    void rowColOperationCheck(NotifyEvent notifyEvent);
}
