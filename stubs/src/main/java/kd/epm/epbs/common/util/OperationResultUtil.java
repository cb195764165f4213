// Stand-in for the maker's base-service module (kd.epm.epbs.common): shows why an operation failed.
package kd.epm.epbs.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class OperationResultUtil {

    /** Shows the title and the result's message as an error; a successful result shows nothing. */
    public static void showOperationResult(String title, OperationResult result, IPageCache cache, IFormView view, Object option) {
        if (result == null || result.isSuccess()) {
            return;
        }
        view.showErrorNotification(title + result.getMessage());
    }
}
