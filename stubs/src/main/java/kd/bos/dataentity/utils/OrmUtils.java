// Stand-in for the host platform (kd.bos): copies entity rows.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    /** A deep copy of a row (entry rows copied too); with clearPrimaryKey the copy and its entry rows have no ids. */
    public static Object clone(Object source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject src = (DynamicObject) source;
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        for (java.util.Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    col.add((DynamicObject) clone(r, onlyDbProperty, clearPrimaryKey));
                }
                c.set(e.getKey(), col);
            } else if (!(clearPrimaryKey && "id".equals(e.getKey()))) {
                c.set(e.getKey(), v);
            }
        }
        return c;
    }
}
