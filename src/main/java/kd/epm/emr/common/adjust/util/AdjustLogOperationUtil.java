/*
 * Loads one progress record by id and can show its messages on a modal tip page. showDetailLogForm
 * builds on getAdjLogFromCache and passes the record's status, log and operation type to the tip
 * page as custom parameters.
 */
package kd.epm.emr.common.adjust.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads the progress records of batch adjustment operations. */
public class AdjustLogOperationUtil {
    /** Entity of the progress records: counts (count, successcount, errorcount), status, times. */
    public static final String PROGRESS_ENTITY = "emr_adjustprogressentity";
    /** The page listing the messages of one run, one row each. */
    public static final String PROGRESS_TIP_FORM = "emr_adjustprogresstip";

    /** Opens the messages of the progress record (its status, operation type and ";"-separated log) for reading. */
    public static void showDetailLogForm(IFormView view, Long progressId) {
        DynamicObject record = getAdjLogFromCache(progressId);
        // When no record comes back, nothing is shown.
        if (record == null) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(PROGRESS_TIP_FORM);
        param.setCustomParam("status", record.getString("status"));
        param.setCustomParam("log", record.getString("log"));
        param.setCustomParam("operationtype", record.getString("operationtype"));
        // Modal, so the tip page holds the calling view until the user closes it.
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }

    /** The progress record as it is now (re-read each time, so a running operation shows its progress). */
    public static DynamicObject getAdjLogFromCache(Long progressId) {
        return BusinessDataServiceHelper.loadSingle(progressId, PROGRESS_ENTITY);
    }
}
