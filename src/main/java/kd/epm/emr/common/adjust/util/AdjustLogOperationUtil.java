package kd.epm.emr.common.adjust.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads the progress records of batch adjustment operations. */
public class AdjustLogOperationUtil {
    /** Entity of the progress records: counts (count, successcount, errorcount), status, times. */
    public static final String PROGRESS_ENTITY = "emr_adjustprogressentity";

    /** Opens the progress record (its counts and the message of each failure) for reading. */
    public static void showDetailLogForm(IFormView view, Long progressId) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(PROGRESS_ENTITY);
        param.setPkId(progressId);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }

    /** The progress record as it is now (re-read each time, so a running operation shows its progress). */
    public static DynamicObject getAdjLogFromCache(Long progressId) {
        return BusinessDataServiceHelper.loadSingle(progressId, PROGRESS_ENTITY);
    }
}
