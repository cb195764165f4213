// Stand-in for the maker's base-service module (kd.epm.epbs.common): finds members and views of a model.
package kd.epm.epbs.common.cache;

import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class EpbsThreadCache {

    public static MemberBean findMemberBeanById(long modelId, String dimNumber, Long memberId) {
        return EpbsMemberCacheHelper.get(modelId, dimNumber).getMember(memberId);
    }

    public static MemberBean findMemberBeanByNum(long modelId, String dimNumber, String viewNumber, String number) {
        EpbsModelCache mc = EpbsModelCacheHelper.get(modelId);
        ViewBean view = viewNumber == null ? null : mc.getView(dimNumber, viewNumber);
        return EpbsMemberCacheHelper.get(modelId, dimNumber).getMember(view == null ? null : view.getId(), number);
    }

    public static ViewBean findViewBeanById(long modelId, long viewId) {
        return EpbsModelCacheHelper.get(modelId).getViewById(viewId);
    }

    /** The entity the dimension's members live in. */
    public static String getMemberTreeModelByDimNum(long modelId, String dimNumber) {
        DimensionBean d = EpbsModelCacheHelper.get(modelId).getDimension(dimNumber);
        return d == null ? null : d.getDimType().getMemberTreemodel();
    }
}
