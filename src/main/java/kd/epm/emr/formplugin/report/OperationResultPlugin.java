/*
 * Shows a completed-operation dialog whose title and HTML message come from custom parameters. Its
 * "more" button opens the ide_showoperationresult modal in the parent view, forwarding formTitle,
 * pkNumbers and operateName, and then closes this dialog.
 */
package kd.epm.emr.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OperationResultPlugin extends  AbstractFormPlugin {

    private static final String BTN_MORE = "btnmore";

    @Override
    public void initialize() {
        this.addClickListeners(BTN_MORE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label label = this.getControl("ftitle");
        Label labelap1 = this.getControl("labelap1");
        label.setText((String)parameter.getCustomParam("title"));
        labelap1.setText(ResManager.loadKDString("已完成", "OperationResultPlugin_0", "epm-emr-formplugin", new Object[0]));
        Html content = this.getControl("fcontent");
        content.setConent((String)parameter.getCustomParam("errorMsg"));
        // The button stays visible only when hasMore is Boolean.TRUE; a missing (null) or false
        // parameter hides it.
        if(Boolean.TRUE != parameter.getCustomParam("hasMore")){//没有更多时隐藏按钮
            this.getView().setVisible(false, BTN_MORE);
        }

    }

    @Override
    public void click(EventObject evt) {
        if (BTN_MORE.equals(((Control)evt.getSource()).getKey())) {
            FormShowParameter param = getView().getFormShowParameter();//操作参数
            IFormView view = getView();//操作页面
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ide_showoperationresult");
            parameter.setCaption((String)param.getCustomParam("formTitle"));//标题沿用
            parameter.setCustomParam("pkNumbers", param.getCustomParam("pkNumbers"));//编码
            parameter.setCustomParam("operateName", param.getCustomParam("operateName"));//操作名
            // The modal is shown through the parent view and the parent's actions are sent before
            // this view closes, so the new form opens in the parent instead of disappearing with
            // this dialog.
            view.getParentView().showForm(parameter);
            view.sendFormAction(view.getParentView());//通知父页面
            view.close();//关闭自己
        }
    }
}
