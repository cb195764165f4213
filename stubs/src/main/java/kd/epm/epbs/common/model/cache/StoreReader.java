// Stand-in for the maker's base-service module (kd.epm.epbs.common): reads model metadata rows from the host store.
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.LongUtil;

/**
 * The metadata the caches read. Entities and their fields (a field a row lacks reads as empty):
 * epbs_model (number, name, shownumber); epbs_dimension (number, name, model, dseq, shortnumber,
 * nonemembernumber, dtypeid = an epbs_dimtype row: type = a DimTypeEnum value such as "Entity",
 * membertreemodel = the member entity, default epbs_member); members (number, name, parent, dimension, storagetype, shownumber, view,
 * isshare, refmember, defcurrency, shortname); epbs_dimensionview (number, name, dimension, groupid, isgroup,
 * isconsolidation); emr_bizmodel (number, name, model, type, businessdomainid, enable, storagedbtype,
 * dynformid, cube, uniquecheck, isextmulti); emr_relationmodelentity, the fields (number, name, bizmodel,
 * dimension, datatye = a BizModelErDataTypeEnum code, type = a RelationTypeEnum type, enumid, createtype, ismetric,
 * mustinput, mddimtype, storagetype, dimviews = comma separated view ids, businessdomainid, dseq, fieldsize,
 * refdimension); emr_businessdomain (number, name, model, isconsolidation,
 * dimensions = comma separated ids, consolidationdims, dimviews = JSON {dimId: [viewId]}); the app's
 * emr_enumitem (number, name, model, selecttype, allowdetail) and emr_enum_val (number, name, enumitemid);
 * emr_propertydefined (number, name, dimension, proptype); emr_propertydefinedvalue (number, name, property).
 */
public class StoreReader {

    static List<DynamicObject> load(String entity, String fields, QFilter... filters) {
        List<DynamicObject> rows = new ArrayList<>();
        try {
            DynamicObject[] loaded = BusinessDataServiceHelper.load(entity, fields, filters);
            if (loaded != null) {
                for (DynamicObject row : loaded) {
                    rows.add(row);
                }
            }
        } catch (RuntimeException e) {
            // an entity nothing was stored under has no rows
        }
        return rows;
    }

    static Object val(DynamicObject row, String field) {
        try {
            return row.get(field);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String str(DynamicObject row, String field) {
        Object v = val(row, field);
        if (v instanceof DynamicObject) {
            return String.valueOf(val((DynamicObject) v, "number"));
        }
        return v == null ? null : v.toString();
    }

    /** A number, or the id of a referenced row. */
    static long lng(DynamicObject row, String field) {
        return LongUtil.toLong(val(row, field));
    }

    static boolean bool(DynamicObject row, String field) {
        Object v = val(row, field);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    static List<Long> ids(String text) {
        List<Long> ids = new ArrayList<>();
        if (text != null) {
            for (String s : text.split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add(LongUtil.toLong(s.trim()));
                }
            }
        }
        return ids;
    }
}
