// Stand-in for the maker's base-service module (kd.epm.epbs.common): listener registration on several controls.
package kd.epm.epbs.common.util.control;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class EpbsControlUtils {

    public static void addF7SelectListener(IFormView view, BeforeF7SelectListener listener, String[] keys) {
        for (String key : keys) {
            BasedataEdit edit = view.getControl(key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(listener);
            }
        }
    }
}
