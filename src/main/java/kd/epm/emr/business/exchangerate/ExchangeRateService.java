/*
 * Reads and writes exchange rate schemes and their rate rows through the platform's query, save
 * and delete helpers. Schemes are found by model and business model, or by id. Rates are read per
 * scheme and narrowed by a map of field names to member ids. All methods are static and keep no
 * state.
 */
package kd.epm.emr.business.exchangerate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Exchange rate schemes (emr_exchangeratescheme) and their rates (emr_exchangerate). */
public class ExchangeRateService {

    public static final String SCHEME = "emr_exchangeratescheme";
    public static final String RATE = "emr_exchangerate";
    /**
     * The columns every rate query returns. Code that reads a rate row can rely only on these
     * fields.
     */
    public static final String RATE_FIELDS = "id,scheme_id,year_id,period_id,source_id,target_id,beginyear,boyaveragerate,"
            + "boyuserdefinedrate,periodend,average,userdefine,precision,modifier,modifytime";

    private ExchangeRateService() {
    }

    /** The scheme of a model and business model that comes first in the scheme tree. */
    public static DynamicObject queryDefaultScheme(Long modelId, Long domainId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("domain", "=", domainId));
        // Ordered by sequence and then by creation time, so among schemes with equal sequence the
        // oldest comes first.
        DynamicObjectCollection schemes = QueryServiceHelper.query(SCHEME, "id,number,name", filter.toArray(), "sequence,createtime");
        // Gives null, not an empty object, when the model and business model have no scheme.
        return schemes.isEmpty() ? null : schemes.get(0);
    }

    public static DynamicObject queryRateSchemeId(Long schemeId) {
        return QueryServiceHelper.queryOne(SCHEME, "id,number,name,layout", new QFilter("id", "=", schemeId).toArray());
    }

    /** The rates of a scheme; each filter field with a member id other than 0 narrows them. */
    public static DynamicObjectCollection queryExchangeRate(Long schemeId, Map<String, Long> filterMap) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        if (filterMap != null) {
            for (Map.Entry<String, Long> entry : filterMap.entrySet()) {
                // A null or 0 member id means "no filter" for that field. For example, {year=101,
                // period=0} narrows the rates to scheme and year 101 only.
                if (entry.getValue() != null && entry.getValue() != 0L) {
                    filter.and(new QFilter(entry.getKey(), "=", entry.getValue()));
                }
            }
        }
        return QueryServiceHelper.query(RATE, RATE_FIELDS, filter.toArray(), "id");
    }

    /** Deletes a scheme with its rates; an empty string when done, else the reason. */
    public static String deleteRateSchemeById(Long schemeId) {
        // A missing scheme returns a message and deletes nothing, not even stray rate rows.
        if (!QueryServiceHelper.exists(SCHEME, new QFilter("id", "=", schemeId).toArray())) {
            return "The exchange rate scheme does not exist.";
        }
        // Rate rows go first and the scheme after, so no rate is left pointing at a deleted scheme
        // if the second delete is reached.
        DeleteServiceHelper.delete(RATE, new QFilter("scheme", "=", schemeId).toArray());
        DeleteServiceHelper.delete(SCHEME, new QFilter("id", "=", schemeId).toArray());
        return "";
    }

    public static void saveScheme(DynamicObject scheme) {
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    public static void updateScheme(DynamicObject scheme) {
        SaveServiceHelper.update(new DynamicObject[]{scheme});
    }
}
