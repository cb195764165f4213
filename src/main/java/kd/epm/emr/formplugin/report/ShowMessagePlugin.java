/*
 * When new data is created, shows the "showmessage" form parameter in a code editor control. A
 * localized default text is used when the parameter is missing or its text is empty.
 */
package kd.epm.emr.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.StringUtils;

public class ShowMessagePlugin extends AbstractEmrBaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object param = getFormCustomParam("showmessage");
        String crossDimInfo = ResManager.loadKDString("无信息","ShowMessagePlugin_0", "epm-emr-formplugin", new Object[0]);
        if (param != null && StringUtils.isNotEmpty(param.toString())) {
            crossDimInfo = param.toString();
        }
        CodeEdit edit = getControl("showmessage");
        edit.setText(crossDimInfo);
    }
}
