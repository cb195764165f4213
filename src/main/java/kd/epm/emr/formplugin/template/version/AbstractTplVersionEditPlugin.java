/*
 * Handles the two confirm buttons of a modal page that creates a template version. Both buttons
 * create the version through TemplateVersionHelper and close the page, but only the
 * create-and-open button hands the new id back to the opener, which is how the version list's
 * close callback tells the two apart.
 */
package kd.epm.emr.formplugin.template.version;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ReflectUtils;

public abstract class AbstractTplVersionEditPlugin<T extends TemplateInfo> extends AbstractEmrBaseFormPlugin {

    protected static final String btnok = "btnok";
    protected static final String btn_createandopen = "btn_createandopen";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btnok, btn_createandopen);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (btnok.equals(key) || btn_createandopen.equals(key)) {
            // the new version of the group the version list passes, copied from its template
            String entity = ((TemplateInfo) ReflectUtils.newInstance(getClazz(0))).getDataEntityNumber();
            long id = TemplateVersionHelper.newVersion(entity, LongUtil.toLong(getFormCustomParam("group")),
                    LongUtil.toLong(getFormCustomParam("templateId")));
            // Only this path returns data, so the list's closedCallBack sees a Long and closes
            // itself; after a plain OK nothing is returned and the list just refreshes.
            if (btn_createandopen.equals(key)) {
                getView().returnDataToParent(id);
            }
            getView().close();
        }
    }
}
