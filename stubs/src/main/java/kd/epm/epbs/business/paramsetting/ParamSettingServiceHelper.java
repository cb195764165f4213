// Stand-in for the maker's base-service module (kd.epm.epbs.business.paramsetting): parameters stored per model (0 = global).
package kd.epm.epbs.business.paramsetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Rows of epbs_paramsetting: model, number, value. A parameter without a row is off / 0. */
public class ParamSettingServiceHelper {
    public static boolean getBoolean(Long modelId, String number) {
        String value = value(modelId, number);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static Long getInt(Long modelId, String number) {
        String value = value(modelId, number);
        return value == null || value.isEmpty() ? 0L : Long.valueOf(value.trim());
    }

    private static String value(Long modelId, String number) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_paramsetting", "id,value",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return row == null ? null : row.getString("value");
    }
}
