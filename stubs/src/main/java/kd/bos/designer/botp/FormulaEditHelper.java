// Stand-in for the host platform (kd.bos): formula editor helper: inserts text into a formula editor on the client.
package kd.bos.designer.botp;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class FormulaEditHelper {
    public static void insertExpression(IFormView view, String key, String tag, String text) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "insertExpression", tag, text);
    }
}
