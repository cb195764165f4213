// Stand-in for the maker's base-service module (kd.epm.epbs.business.integratedmode): business extension of a data model.
package kd.epm.epbs.business.integratedmode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class mdModelExt {
    private static final mdModelExt INSTANCE = new mdModelExt();

    public static mdModelExt get() {
        return INSTANCE;
    }

    /** The stored "bizext" JSON of data model modelId (field of entity epdm_datamodel), empty when none. */
    public JSONObject queryDataModelBizExt(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epdm_datamodel", "id,bizext", new QFilter[]{new QFilter("id", "=", modelId)});
        String text = row == null ? null : row.getString("bizext");
        return text == null || text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }
}
