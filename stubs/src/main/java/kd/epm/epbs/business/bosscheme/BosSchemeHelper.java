// Stand-in for the maker's base-service module (kd.epm.epbs.business.bosscheme): the saved filter schemes of a report filter.
package kd.epm.epbs.business.bosscheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Schemes are rows of epbs_filterscheme (user, filter = control key, number, name, isdefault). */
public class BosSchemeHelper {
    /** Lets the caller adjust the user's schemes of the filter, then stores them. */
    public static void initSchemeList(ReportFilter filter, UnaryOperator<List<Scheme>> adjust) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("epbs_filterscheme", "id,user,filter,number,name,isdefault",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("filter", "=", filter.getKey())});
        List<Scheme> schemes = new ArrayList<>();
        for (DynamicObject row : rows) {
            schemes.add(new Scheme(row));
        }
        for (Scheme scheme : adjust.apply(schemes)) {
            scheme.row.set("isdefault", scheme.isDefault());
        }
        SaveServiceHelper.save(rows);
    }

    /** One saved scheme. */
    public static class Scheme implements Serializable {
        private final transient DynamicObject row;
        private boolean isDefault;

        Scheme(DynamicObject row) {
            this.row = row;
            this.isDefault = row.getBoolean("isdefault");
        }

        public String getNumber() {
            return row.getString("number");
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setDefault(boolean isDefault) {
            this.isDefault = isDefault;
        }
    }
}
