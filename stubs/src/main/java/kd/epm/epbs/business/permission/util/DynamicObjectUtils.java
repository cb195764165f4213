// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.util): copies the values of one row into another.
package kd.epm.epbs.business.permission.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtils {
    /** Copies every property the target has too, except the ignored ones. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignore) {
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (!ignore.contains(name) && target.getDynamicObjectType().getProperties().containsKey(name)) {
                target.set(name, source.get(name));
            }
        }
    }
}
