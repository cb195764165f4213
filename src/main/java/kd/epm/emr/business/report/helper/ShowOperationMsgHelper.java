package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.IFormView;
import kd.epm.emr.common.report.model.EMROperationResult;

/** Shows the result of an operation on many rows: a summary and, when some failed, their errors. */
public class ShowOperationMsgHelper {

    /** Shows nothing when nothing failed; else the message (or a count summary) with at most maxShown errors. */
    public static void showOperationResultMulti(EMROperationResult result, String title, IFormView view, String message,
            int failCount, int maxShown) {
        List<IOperateInfo> errors = result.getAllErrorInfo();
        if (failCount <= 0 && errors.isEmpty()) {
            return;
        }
        String summary = message != null ? message : ResManager.loadKDString("%1$s：共%2$s条，失败%3$s条。", "ShowOperationMsgHelper_0",
                "epm-emr-business", title, result.getBillCount(), failCount);
        List<String> lines = new ArrayList<>();
        for (IOperateInfo e : errors) {
            if (lines.size() < Math.max(maxShown, 1)) {
                lines.add(e.getMessage());
            }
        }
        view.showErrorNotification(lines.isEmpty() ? summary : summary + "\n" + String.join("\n", lines));
    }
}
