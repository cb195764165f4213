// Stand-in for the host platform (kd.bos): queries log entities (kept in the in-memory store like other rows).
package kd.bos.logorm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    /** At most top rows, skipping the first start ones. */
    public DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, int top, int start) {
        DynamicObjectCollection rows = Store.get().query(entity, selectFields, filters, null, top + start);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        page.addAll(rows.subList(Math.min(start, rows.size()), rows.size()));
        return QueryServiceHelper.toDataSet(LogORM.class.getName(), page);
    }
}
