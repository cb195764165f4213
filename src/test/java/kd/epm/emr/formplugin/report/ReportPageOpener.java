package kd.epm.emr.formplugin.report;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Test scaffolding: a page that opens the report page (as a new tab of it) with its own custom parameters, as the report list does. */
public class ReportPageOpener extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("emr_reportprocess");
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().getFormShowParameter().getCustomParams().forEach(p::setCustomParam);
        getView().showForm(p);
    }
}
