// Stand-in for the maker's data platform (kd.epm.epdm.business.etl.helper): the parameters an ETL task asks for.
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EPDMETLTaskHelper {
    /** The stored parameters (epdm_etl_taskparam rows) of the task as maps, each passed to fill first. */
    public static List<Map<String, Object>> getParamConfigById(long taskId, Consumer<Object> fill) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epdm_etl_taskparam", "id,number,name,value",
                new QFilter[]{new QFilter("task", "=", taskId)})) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", row.get("id"));
            item.put("number", row.get("number"));
            item.put("name", row.get("name"));
            item.put("value", row.get("value"));
            fill.accept(item);
            list.add(item);
        }
        return list;
    }
}
