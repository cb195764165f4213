// Stand-in for the maker's data platform (kd.epm.epdm.business.quota.helper): the stored detail of an indicator.
package kd.epm.epdm.business.quota.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QuotaHelper {
    private static final QuotaHelper INSTANCE = new QuotaHelper();

    public static QuotaHelper get() {
        return INSTANCE;
    }

    /** The JSON "detail" of the indicator (entity epdm_quota) read as the given type; null when it has none. */
    public <T> T getQuotaDetail(Long quotaId, Class<T> type) {
        DynamicObject row = QueryServiceHelper.queryOne("epdm_quota", "id,detail", new QFilter[]{new QFilter("id", "=", quotaId)});
        String detail = row == null ? null : row.getString("detail");
        return detail == null || detail.isEmpty() ? null : JSON.parseObject(detail, type);
    }
}
