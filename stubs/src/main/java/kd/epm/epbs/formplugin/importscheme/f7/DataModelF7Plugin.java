// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the data model F7 list of an import scheme.
package kd.epm.epbs.formplugin.importscheme.f7;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/** Lists the data models (billlistap); btnok returns the ticked ones by id (an empty map when none is ticked) and closes. */
public class DataModelF7Plugin extends AbstractBaseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, SelectedBaseData> picked = new LinkedHashMap<>();
            for (ListSelectedRow row : getSelectedRows()) {
                DynamicObject dm = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), getBillList().getBillFormId());
                long id = dm.getLong("id");
                picked.put(String.valueOf(id), new SelectedBaseData(id, dm.getString("number"), dm.getString("name")));
            }
            getView().returnDataToParent(picked);
            getView().close();
        }
    }
}
