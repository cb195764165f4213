// Stand-in for the maker's base-service module (kd.epm.epbs.business.datamodel): data model ids and ETL task parameters.
package kd.epm.epbs.business.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataModelHelper {
    /** Data model id -> its main id (the stored "mainid", or the id itself when it has none). */
    public static Map<Long, Long> getDataModelMainIdMap(Collection<Long> ids) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epdm_datamodel", "id,mainid", new QFilter[]{new QFilter("id", "in", ids)})) {
            long main = row.getLong("mainid");
            result.put(row.getLong("id"), main == 0L ? row.getLong("id") : main);
        }
        return result;
    }

    /** Stored parameter rows of the given ETL tasks. */
    public static DynamicObjectCollection getParamsByTaskIds(Collection<Long> taskIds) {
        return QueryServiceHelper.query("epdm_etl_taskparam", "id,task,number,name,value",
                new QFilter[]{new QFilter("task", "in", taskIds)});
    }
}
