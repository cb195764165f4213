// Stand-in for the host platform (kd.bos.portal): the plug-in of an app's home page.
package kd.bos.portal.plugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Registry;
import standin.Trace;

public class BizAppHomePlugin extends AbstractFormPlugin implements TabCloseListener {

    /** Fills the app's menu from the form registry (menu.<appId>). */
    public void renderNavigation(JSONArray clientMenuList, JSONArray clientToyList) {
        String appId = getView().getFormShowParameter().getAppId();
        for (String formId : Registry.menu(appId)) {
            JSONObject item = new JSONObject(true);
            item.put("id", formId);
            item.put("formId", formId);
            item.put("appId", appId);
            clientMenuList.add(item);
        }
        Trace.add("navigation", "appId", appId, "menu", clientMenuList, "toolbar", clientToyList);
    }

    @Override
    public void afterBindData(EventObject e) {
        renderNavigation(new JSONArray(), new JSONArray());
    }

    /** The pages shown in the closed tabs are released. */
    @Override
    public void tabClose(TabCloseEvent evt) {
        for (String key : evt.getTabKeys()) {
            IFormView v = getView().getView(key);
            if (v != null) {
                v.close();
            }
        }
    }
}
