// Stand-in for the maker's base-service module (kd.epm.epbs.common): checks that a form's required values are filled.
package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;

public class ControlValIfNullUtil {

    private static final String PROJECT = "epm-epbs-common";

    public static String getNumberLocaleString() {
        return ResManager.loadKDString("编码", "ControlValIfNullUtil_0", PROJECT);
    }

    public static String getNameLocaleString() {
        return ResManager.loadKDString("名称", "ControlValIfNullUtil_1", PROJECT);
    }

    /** Shows a tip and gives true when the form's number or name is empty. */
    public static boolean validateFail2ShowTips(IFormView view) {
        String[][] required = {{"number", getNumberLocaleString()}, {"name", getNameLocaleString()}};
        for (String[] r : required) {
            if (view.getModel().getDataEntity().getDataEntityType().getProperties().containsKey(r[0])) {
                Object v = view.getModel().getValue(r[0]);
                if (v == null || v.toString().trim().isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请填写“%s”。", "ControlValIfNullUtil_2", PROJECT, r[1]));
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the action; when it throws a platform exception the message is shown and true given. */
    public static boolean hasCatchKDException(IFormView view, Consumer<IFormView> action) {
        try {
            action.accept(view);
            return false;
        } catch (KDException e) {
            view.showTipNotification(e.getMessage());
            return true;
        }
    }
}
