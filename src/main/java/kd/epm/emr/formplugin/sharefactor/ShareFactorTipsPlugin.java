/*
 * Drives an operation tip dialog. The "title" parameter fills a label, and the "buttonap" button
 * is hidden when "isAllSuccess" is true. Clicking the button opens a modal form with id
 * emr_sharefactor_tipdetail and passes the "detail" parameter on unchanged.
 */
package kd.epm.emr.formplugin.sharefactor;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ShareFactorTipsPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("buttonap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String title = (String) formShowParameter.getCustomParam("title");
        Label control = (Label) this.getControl("title");
        control.setText(title);

        // The caller must pass isAllSuccess as a Boolean; if it is absent, unboxing the null
        // throws NullPointerException.
        boolean isAllSuccess = (Boolean) formShowParameter.getCustomParam("isAllSuccess");
        if (isAllSuccess) {
            this.getView().setVisible(false, "buttonap");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String detail = (String) this.getView().getFormShowParameter().getCustomParam("detail");

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // Keys other than buttonap fall through the switch with no action.
        switch (key) {
            case "buttonap":
                //操作记录详情
                this.openDetailPage(detail);
                break;
        }
    }


    private void openDetailPage(String detail) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("emr_sharefactor_tipdetail");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("detail", detail);
        getView().showForm(showParameter);
    }
}
