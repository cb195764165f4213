/*
 * Hosts the report list in a sub-main tab: on creation it opens either a form built from a
 * pipe-separated custom parameter or the default report list, forwarding the list open parameter.
 * It also listens on that tab control, and when tabs close it closes their views, releases the
 * report locks held by those pages, and asks the client to close the matching windows.
 */
package kd.epm.emr.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

public class EmrIndepTabPlugin extends AbstractEmrBaseFormPlugin implements TabCloseListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fs;
        String custom = (String)getView().getFormShowParameter().getCustomParam("custom");
        if (custom != null) {
            // custom 格式：key1:value1|key2:value2
            String[] customs = custom.split("\\|");
            Map<String, Object> openParameter = new HashMap();

            for (String cus : customs) {
                String[] param = cus.split(":");
                if (param.length == 2) {
                    openParameter.put(param[0], param[1]);
                }
            }

            fs = FormShowParameter.createFormShowParameter(openParameter);
        } else {
            // Without a custom parameter the default report list opens, with its own list entity
            // and caption.
            fs = new ListShowParameter();
            ((ListShowParameter)fs).setBillFormId("emr_reportlistentity");
            fs.setFormId("emr_report_list");
            fs.setCaption(ResManager.loadKDString("报表编制", "EmrIndepTabPlugin_0", "epm-emr-formplugin", new Object[0]));
        }

        String listOpenParam;
        // This parameter is forwarded to whichever form was chosen above.
        if ((listOpenParam = (String)this.getFormCustomParam("report_list_open_param")) != null) {
            fs.setCustomParam("report_list_open_param", listOpenParam);
        }

        // Both forms open as new pages inside the "_submaintab_" container, the same control whose
        // tab closes are handled below.
        fs.getOpenStyle().setShowType(ShowType.NewTabPage);
        fs.getOpenStyle().setTargetKey("_submaintab_");
        SessionManager current = SessionManager.getCurrent();
        // Records this view's page id as its own main page id in the current session before the
        // child form is shown.
        current.putMainPageId(this.getView().getPageId(), this.getView().getPageId());
        this.getView().showForm(fs);
    }
    @Override
    public void registerListener(EventObject e) {
        Tab apptabs = (Tab)this.getView().getControl("_submaintab_");
        super.registerListener(e);
        apptabs.addTabCloseListener(this);
    }

    @Override
    public void tabClose(TabCloseEvent tabCloseEvent) {
        List<String> tabKeys = tabCloseEvent.getTabKeys();
        List<Map<String, String>> tabListClose = new ArrayList(10);

        for (String tabKey : tabKeys) {
            // A tab whose view is no longer found is not closed here, but its lock is still
            // released and its page id is still sent to the client.
            IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
            if (formView != null) {
                formView.close();
            }
            HashMap<String, String> arg = new HashMap<>();
            arg.put("pageId", tabKey);
            tabListClose.add(arg);
            EmrDLockUtil.unLockOpenReport(tabKey);
        }

        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // All closed page ids go to the client together in one closeWindow action.
        clientViewProxy.addAction("closeWindow", tabListClose);
    }
}
