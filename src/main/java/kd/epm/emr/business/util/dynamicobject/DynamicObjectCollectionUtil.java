/*
 * Turns a row collection into an array of its "id" values, index for index, for use where primary
 * keys are wanted as an array.
 */
package kd.epm.emr.business.util.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Helpers over collections of rows. */
public class DynamicObjectCollectionUtil {

    private DynamicObjectCollectionUtil() {
    }

    /** The "id" of each row, in order; an empty array for no rows. */
    public static Long[] getPKArray(DynamicObjectCollection rows) {
        // A null collection gives an empty array instead of failing, the same result as an empty
        // one.
        if (rows == null) {
            return new Long[0];
        }
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            DynamicObject row = rows.get(i);
            ids[i] = row.getLong("id");
        }
        return ids;
    }
}
