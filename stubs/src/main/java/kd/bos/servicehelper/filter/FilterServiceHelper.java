// Stand-in for the host platform (kd.bos): the current user's saved filter schemes (store rows of bos_filterscheme).
package kd.bos.servicehelper.filter;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class FilterServiceHelper {
    /** The scheme the form opens with, or null when none is marked default. */
    public static FilterScheme getDefaultScheme(String formId) {
        for (DynamicObject row : Store.get().load("bos_filterscheme", new QFilter[] {new QFilter("formid", "=", formId),
                new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("isdefault", "=", true)}, "id")) {
            FilterScheme scheme = new FilterScheme();
            scheme.setId(row.getString("id"));
            scheme.setSchemeName(row.getString("schemename"));
            scheme.setScheme(row.getString("scheme"));
            return scheme;
        }
        return null;
    }
}
