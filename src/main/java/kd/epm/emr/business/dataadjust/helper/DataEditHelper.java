/*
 * Opens a form inside a container of a host view, with custom parameters and an optional extra
 * plug-in class.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.page.InteractivePageUtil;

/** Opens the data edit page embedded in a container of a page, run by the given plug-in class. */
public class DataEditHelper {
    private DataEditHelper() {
    }

    /** Returns the page id of the embedded page (the last one of the form is kept in the host page's page pool). */
    public static String showDataEditView(AbstractFormPlugin plugin, IFormView view, String formId, String targetKey,
                                          Map<String, Object> params, String pluginClass) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        // The page id comes from InteractivePageUtil using the host's page cache, so later calls
        // for the same form work with that cached id.
        param.setPageId(InteractivePageUtil.getPageIdAndCache(view.getPageCache(), formId, true));
        param.getOpenStyle().setShowType(ShowType.InContainer);
        // The form is shown inside the host control named by targetKey rather than as a new
        // window.
        param.getOpenStyle().setTargetKey(targetKey);
        param.setCustomParams(params);
        if (pluginClass != null) {
            // With a null class name, only the form's own plug-ins run.
            param.addCustPlugin(pluginClass);
        }
        view.showForm(param);
        // Callers keep this id to reach the embedded view afterwards.
        return param.getPageId();
    }
}
