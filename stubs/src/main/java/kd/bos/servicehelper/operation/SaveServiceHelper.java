// Stand-in for the host platform (kd.bos): saves copies of rows into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        return Store.get().save(objs);
    }

    public static Object[] save(IDataEntityType type, Object[] objs) {
        DynamicObject[] a = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            a[i] = (DynamicObject) objs[i];
        }
        return save(a);
    }

    public static void update(DynamicObject obj) {
        Store.get().save(obj);
    }

    public static void update(DynamicObject[] objs) {
        Store.get().save(objs);
    }
}
