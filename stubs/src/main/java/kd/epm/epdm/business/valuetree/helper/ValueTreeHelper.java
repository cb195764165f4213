// Stand-in for the maker's data platform (kd.epm.epdm.business.valuetree.helper): saves a value tree design.
package kd.epm.epdm.business.valuetree.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ValueTreeHelper {
    /** Stores "detail" on the epdm_valuetree row "id" (a new row when it has none). */
    public static boolean updateValueTree(Map<String, Object> params) {
        Object id = params.get("id");
        DynamicObject row = id == null ? null : BusinessDataServiceHelper.loadSingle(id, "epdm_valuetree");
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("epdm_valuetree");
            if (id != null) {
                row.set("id", Long.valueOf(id.toString()));
            }
        }
        row.set("detail", params.get("detail"));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return true;
    }
}
