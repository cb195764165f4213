// Stand-in for the host platform (kd.bos): deletes rows of the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.get().delete(entity, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.get().delete(type.getName(), Arrays.asList(pks));
    }
}
