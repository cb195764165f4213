package kd.epm.emr.business.rules.sharerule.sharefactor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/** Share factor services: the field descriptions and control keys of a factor's value grid. */
public class ShareFactorHelper {

    /** The control key of a factor field's column ("Entity" gives "sf_entity"). */
    public static String getSignByNumber(String number) {
        return "sf_" + number.toLowerCase(Locale.ENGLISH);
    }

    /** The field number of a column key made by getSignByNumber. */
    public static String getNumberBySign(String sign) {
        return sign.startsWith("sf_") ? sign.substring(3) : sign;
    }

    /** The key of the hidden column that keeps the member id of a dimension field ("entity" gives "sf_entity_id"). */
    public static String getDimValueId(String number) {
        return getSignByNumber(number) + "_id";
    }

    /** The fields of the business model with the given ids, in the given order (unknown ids are left out). */
    public static List<FieldInfo> buildFields(Long modelId, Long bizModelId, Collection<Long> fieldIds) {
        List<FieldInfo> fields = new ArrayList<>();
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel == null || fieldIds == null) {
            return fields;
        }
        for (Long id : fieldIds) {
            IBizModelDim dim = id == null ? null : bizModel.getBizModelDim(id);
            if (dim != null) {
                fields.add(new FieldInfo(dim.getId(), dim.getDimensionId() == null ? 0L : dim.getDimensionId(), dim.getNumber(), dim.getName(),
                        dim.getDataType(), Boolean.TRUE.equals(dim.getMustInput()), false));
            }
        }
        return fields;
    }
}
