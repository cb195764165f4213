// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.util): copies the values of one row into another.
package kd.epm.epbs.business.permission.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtils {
    /**
     * Copies every property the target has too, except the ignored ones. Entry rows are copied into new rows of the
     * target's entry; "entry.field" in the ignored names leaves that field of the entry's rows out.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignore) {
        copy(source, target, ignore, false);
    }

    private static void copy(DynamicObject source, DynamicObject target, Set<String> ignore, boolean entryRow) {
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (ignore.contains(name) || !entryRow && !target.getDynamicObjectType().getProperties().containsKey(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                Set<String> rowIgnore = new HashSet<>();
                for (String s : ignore) {
                    rowIgnore.add(s.startsWith(name + ".") ? s.substring(name.length() + 1) : s);
                }
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew(), rowIgnore, true);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
