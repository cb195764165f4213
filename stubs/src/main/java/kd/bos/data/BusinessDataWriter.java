// Stand-in for the host platform (kd.bos): writes rows straight to the in-memory store.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataWriter {
    /**
     * Writes to an in-memory store, not the database; type is ignored.
     */
    public static Object[] save(IDataEntityType type, Object[] objs) {
        return Store.get().save(Arrays.stream(objs).map(o -> (DynamicObject) o).toArray(DynamicObject[]::new));
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.get().delete(type.getName(), Arrays.asList(pks));
    }

    public static int delete(String entity, QFilter[] filters) {
        return Store.get().delete(entity, filters);
    }
}
