/*
 * Shows one text field of one record in a code editor. The form parameters "entity", "fieldKey"
 * and "pk" name the entity, the field and the record id, and the field's value is written into the
 * "log" control.
 */
package kd.epm.emr.formplugin.allinone;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;

public class ShowRuleLogInfoPlugin extends AbstractEmrBaseListPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object pk = this.getFormCustomParam("pk");
        String entity = (String) this.getFormCustomParam("entity");
        String fieldKey = (String) this.getFormCustomParam("fieldKey");
        CodeEdit log = (CodeEdit) this.getControl("log");
        DynamicObject dyna = QueryServiceHelper.queryOne(entity, fieldKey, new QFilter[]{QFilter.of("id=?", pk)});
        // When no row has the given id, the editor keeps its current content.
        if(dyna != null){
            String txt = dyna.getString(fieldKey);
            log.setText(txt);
        }
    }
}
