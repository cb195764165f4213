// Stand-in for the maker's base-service module (kd.epm.epbs.business.ercal.utils): member look-up by dimension and number.
package kd.epm.epbs.business.ercal.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

public class CalAlgorQueryUtils {
    /** The stored member of the given dimension and number in the business model's model, or null. */
    public static MemberBean getMemberByNumberRandomOne(BizModelBean bizModelBean, String dimNumber, String number) {
        long modelId = bizModelBean.getModelId();
        DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,dtypeid.membertreemodel",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return null;
        }
        DynamicObject member = QueryServiceHelper.queryOne(dim.getString("dtypeid.membertreemodel"), "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return member == null ? null : EpbsMemberCacheHelper.get(modelId, dim.getLong("id")).getMember(member.getLong("id"));
    }
}
