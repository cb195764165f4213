/*
 * Turns an EMROperationResult into a modal result page carrying a summary line, the first error
 * messages joined by HTML line breaks, a flag for more errors and the numbers of all failed rows.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.emr.common.report.model.EMROperationResult;

/** Shows the result of an operation on many rows: a summary and, when some failed, their errors. */
public class ShowOperationMsgHelper {

    /** The page showing an operation's result (OperationResultPlugin). */
    public static final String FORM_ID = "emr_operationresult";

    /**
     * Shows nothing when nothing failed; else opens the result page with the message (or a count summary) and at most
     * maxShown errors, its "more" button when there are more; the numbers of the failed rows go along for the details.
     */
    public static void showOperationResultMulti(EMROperationResult result, String title, IFormView view, String message,
            int failCount, int maxShown) {
        List<IOperateInfo> errors = result.getAllErrorInfo();
        // A positive failCount opens the page even when the result holds no error info, which then
        // shows an empty error list.
        if (failCount <= 0 && errors.isEmpty()) {
            return;
        }
        // The default summary fills in the title, the total row count and failCount, in that
        // order.
        String summary = message != null ? message : ResManager.loadKDString("%1$s：共%2$s条，失败%3$s条。", "ShowOperationMsgHelper_0",
                "epm-emr-business", title, result.getBillCount(), failCount);
        List<String> lines = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        for (IOperateInfo e : errors) {
            // At least one message is shown even when maxShown is 0 or negative; for example, 5
            // errors with maxShown 3 show 3 lines and set hasMore.
            if (lines.size() < Math.max(maxShown, 1)) {
                lines.add(e.getMessage());
            }
            String pk = String.valueOf(e.getPkValue());
            // Every error adds a number, not only the shown ones; the pk is mapped through the
            // success message map, falling back to the pk string itself.
            numbers.add(result.getSuccessMsgMap().getOrDefault(pk, pk));
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_ID);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCaption(title);
        p.setCustomParam("title", summary);
        p.setCustomParam("errorMsg", String.join("<br/>", lines));
        p.setCustomParam("hasMore", errors.size() > lines.size());
        p.setCustomParam("formTitle", title);
        p.setCustomParam("operateName", title);
        p.setCustomParam("pkNumbers", numbers);
        view.showForm(p);
    }
}
