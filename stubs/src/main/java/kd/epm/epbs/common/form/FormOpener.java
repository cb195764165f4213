// Stand-in for the maker's base-service module (kd.epm.epbs.common): opens a form from a plug-in, answering to it when it closes.
package kd.epm.epbs.common.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormOpener {

    public static FormShowParameter showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
            String actionId, ShowType showType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCaption(caption);
        if (params != null) {
            p.setCustomParams(params);
        }
        p.getOpenStyle().setShowType(showType);
        p.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(p);
        return p;
    }
}
