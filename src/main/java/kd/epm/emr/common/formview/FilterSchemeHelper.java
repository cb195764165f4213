/*
 * Reads and updates the current user's saved filter schemes of one form in the bos_filterscheme
 * table. Every public method loads the matching rows afresh through rows, filtering by form id and
 * the current request's user, so no state is kept between calls. Rows become FilterScheme objects
 * carrying only id, name and scheme text; the default flag stays in the rows.
 */
package kd.epm.emr.common.formview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The current user's saved filter schemes of a form (rows of bos_filterscheme: formid, user,
 * schemename, scheme, isdefault) and which one the form opens with.
 */
public class FilterSchemeHelper {
    public static final String ENTITY = "bos_filterscheme";
    private static final String FIELDS = "id,formid,user,schemename,scheme,isdefault";

    private static DynamicObject[] rows(String formId) {
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[] {new QFilter("formid", "=", formId),
                new QFilter("user", "=", RequestContext.get().getCurrUserId())}, "id");
    }

    private static FilterScheme toScheme(DynamicObject row) {
        FilterScheme scheme = new FilterScheme();
        scheme.setId(row.getString("id"));
        scheme.setSchemeName(row.getString("schemename"));
        scheme.setScheme(row.getString("scheme"));
        return scheme;
    }

    public static List<FilterScheme> getSchemeList(String formId) {
        List<FilterScheme> list = new ArrayList<>();
        for (DynamicObject row : rows(formId)) {
            list.add(toScheme(row));
        }
        return list;
    }

    /** The scheme the form opens with, or null when none is marked default. */
    public static FilterScheme getDefaultScheme(String formId) {
        for (DynamicObject row : rows(formId)) {
            // If more than one row is marked default, the first row loaded wins.
            if (row.getBoolean("isdefault")) {
                return toScheme(row);
            }
        }
        return null;
    }

    public static boolean hadDefaultScheme(String formId) {
        return getDefaultScheme(formId) != null;
    }

    /** Marks the scheme with that id as the one the form opens with (and no other); null or unknown marks none. */
    public static void setDefaultScheme(String formId, String schemeId) {
        DynamicObject[] rows = rows(formId);
        for (DynamicObject row : rows) {
            // Each row's flag becomes whether its id equals schemeId, so a null or unknown id
            // clears every flag; all rows are saved, changed or not.
            row.set("isdefault", row.getString("id").equals(schemeId));
        }
        SaveServiceHelper.save(rows);
    }

    /** Makes the form open without a scheme; gives the id of the scheme that was the default (or null). */
    public static String getDefaultAndResetScheme(String formId) {
        // The old default is read before the reset, since no row is marked afterwards; the rows
        // are loaded twice, once here and once in setDefaultScheme.
        FilterScheme old = getDefaultScheme(formId);
        if (old != null) {
            setDefaultScheme(formId, null);
        }
        return old == null ? null : old.getId();
    }
}
