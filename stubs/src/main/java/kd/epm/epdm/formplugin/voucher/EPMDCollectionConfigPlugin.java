// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.voucher): voucher collection settings; a new setting takes the task passed in (custom param id).
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** btnok returns the task ("id") with the value of each of its parameters (a field of the page, else the parameter's own) and closes. */
public class EPMDCollectionConfigPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object task = getView().getFormShowParameter().getCustomParam("id");
        if (task != null) {
            getModel().setValue("collectiontask", task);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Object task = getModel().getValue("collectiontask");
        Object taskId = task instanceof DynamicObject ? ((DynamicObject) task).getPkValue() : task;
        Map<String, Object> start = new HashMap<>();
        start.put("id", taskId);
        for (DynamicObject param : QueryServiceHelper.query("epdm_etl_taskparam", "number,value", new QFilter[] {new QFilter("task", "=", taskId)})) {
            String number = param.getString("number");
            start.put(number, getModel().getProperty(number) != null ? getModel().getValue(number) : param.get("value"));
        }
        getView().returnDataToParent(start);
        getView().close();
    }
}
