/*
 * Opens list and form views on merge progress logs, formats run durations, and reads or updates
 * the status of progress records. The view methods only build show parameters and pass them to the
 * given view. The status methods go through the ORM by record id.
 */
package kd.epm.emr.business.allinone.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;

/** Merge progress records (emr_mergeprogressentity) and their detail logs (emr_mergedetaillog). */
public class MergeProcessHelper {
    public static final String PROGRESS_ENTITY = "emr_mergeprogressentity";
    public static final String DETAIL_ENTITY = "emr_mergedetaillog";
    public static final String LOG_FORM = "emr_showruleloginfo";

    private MergeProcessHelper() {
    }

    /** Opens the detail log list of one progress record. */
    public static void showDetailProcessLogView(IFormView view, Long progressId, ShowType showType) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId(DETAIL_ENTITY);
        param.setBillFormId(DETAIL_ENTITY);
        param.getOpenStyle().setShowType(showType);
        // Only detail log rows whose task field equals the progress id are listed.
        param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("task", "=", progressId)), null));
        view.showForm(param);
    }

    /** Opens the log page on one text field of one record. */
    public static void showErrorMessageView(IFormView view, String caption, String entity, String fieldKey, Long pk) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(LOG_FORM);
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The target record is passed as three custom parameters: key, entity name and field key.
        param.setCustomParam("pk", pk);
        param.setCustomParam("entity", entity);
        param.setCustomParam("fieldKey", fieldKey);
        view.showForm(param);
    }

    /** The time between two moments, as hours, minutes and seconds. */
    public static String dealCostTime(Date begin, Date end) {
        // Milliseconds are dropped by integer division and a negative span is clamped to 0; both
        // dates must be non-null. Example: 3725 s gives h=1, m=2, s=5.
        long s = Math.max(0L, (end.getTime() - begin.getTime()) / 1000L);
        long h = s / 3600;
        long m = s % 3600 / 60;
        s = s % 60;
        // Leading zero units are left out: 125 s shows only minutes and seconds, 5 s shows only
        // seconds, and 3605 s still shows 0 minutes.
        if (h > 0) {
            return ResManager.loadKDString("%1$s时%2$s分%3$s秒", "MergeProcessHelper_0", "epm-emr-business", h, m, s);
        }
        if (m > 0) {
            return ResManager.loadKDString("%1$s分%2$s秒", "MergeProcessHelper_1", "epm-emr-business", m, s);
        }
        return ResManager.loadKDString("%s秒", "MergeProcessHelper_2", "epm-emr-business", s);
    }

    /** Sets the status of the progress records. */
    public static void updateStatus(String status, List<Long> ids) {
        // Whole records are loaded so that saving writes them back with only the status changed;
        // ids with no record are simply absent.
        DynamicObject[] rows = BusinessDataServiceHelper.load(PROGRESS_ENTITY, "*", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("status", status);
        }
        // All rows are saved in one batch call.
        SaveServiceHelper.save(rows);
    }

    /** Those of the ids whose record is still running. */
    public static List<Long> getRunRecorderIds(List<Long> ids) {
        List<Long> result = new ArrayList<>();
        // Ids with no record, or with any status other than processing, are left out; the result
        // keeps whatever order the query returns.
        for (DynamicObject row : QueryServiceHelper.query(PROGRESS_ENTITY, "id", new QFilter[]{
                new QFilter("id", "in", ids).and("status", "=", ProgressStatusEnum.PROCESSING.getCode())})) {
            result.add(row.getLong("id"));
        }
        return result;
    }
}
