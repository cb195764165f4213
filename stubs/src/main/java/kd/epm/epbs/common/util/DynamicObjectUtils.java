// Stand-in for the maker's base-service module (kd.epm.epbs.common): new rows and copying values between rows.
package kd.epm.epbs.common.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtils {

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static void copy(DynamicObject from, DynamicObject to) {
        copy(from, to, Collections.emptySet());
    }

    /**
     * Copies every property the target also has, except those named in ignores; entry rows are copied into new rows
     * ("entry.field" ignores a field of the entry's rows).
     */
    public static void copy(DynamicObject from, DynamicObject to, Set<String> ignores) {
        copy(from, to, ignores, "");
    }

    private static void copy(DynamicObject from, DynamicObject to, Set<String> ignores, String prefix) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (ignores.contains(prefix + name) || !to.getDataEntityType().getProperties().containsKey(name)) {
                continue;
            }
            Object v = from.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(name);
                target.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject newRow = target.addNew();
                    copy(row, newRow, ignores, prefix + name + ".");
                }
            } else {
                to.set(name, v);
            }
        }
    }
}
