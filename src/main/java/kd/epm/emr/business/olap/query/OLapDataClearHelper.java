/*
 * Deletes stored rows of one business model. Each dimension field in the context maps to member
 * scopes, and each scope expands a member into the member numbers it covers. The field then gets
 * an in-filter on those numbers, next to the context's own filter if there is one.
 */
package kd.epm.emr.business.olap.query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Clears data of a business model: the rows of its data entity that the context's filter picks
 * and whose dimension fields hold one of the members in range (each member expanded by its scope).
 */
public class OLapDataClearHelper {

    private OLapDataClearHelper() {
    }

    public static EpbsOperationResult<Object> clearModelData(CleanDataContext context) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(context.getModelId()).getBizModelById(context.getBizModelId());
        if (bizModel == null) {
            return new EpbsOperationResult<>(false, "The business model does not exist.", null);
        }
        List<QFilter> filters = new ArrayList<>();
        if (context.getQFilter() != null) {
            filters.add(context.getQFilter());
        }
        for (Map.Entry<String, List<MemberScope>> entry : context.getCleanDimMemScopes().entrySet()) {
            IBizModelDim field = bizModel.getBizModelDim(entry.getKey());
            // Any key that is not a dimension field of the business model stops the call before
            // the delete, so nothing is removed.
            if (field == null || field.getDimensionId() == null) {
                return new EpbsOperationResult<>(false, "Field " + entry.getKey() + " is not a dimension of the business model.", null);
            }
            EpbsMemberCache members = EpbsMemberCacheHelper.get(context.getModelId().longValue(), field.getDimensionId());
            Set<String> numbers = new LinkedHashSet<>();
            for (MemberScope scope : entry.getValue()) {
                // A member id absent from the cache is skipped. The set keeps scope order, and
                // duplicates collapse: two scopes that both cover one member add its number once.
                MemberBean member = members.getMember(scope.getId());
                if (member != null) {
                    RangeEnum.getRangeByVal(scope.getScope()).getIter().get(member, m -> numbers.add(m.getNumber()));
                }
            }
            filters.add(new QFilter(entry.getKey(), "in", numbers));
        }
        // The data entity is the business model's dynamic form id when set, else its number.
        String entity = bizModel.getDynFormId() == null ? bizModel.getNumber() : bizModel.getDynFormId();
        DeleteServiceHelper.delete(entity, filters.toArray(new QFilter[0]));
        return new EpbsOperationResult<>(true, "", null);
    }
}
