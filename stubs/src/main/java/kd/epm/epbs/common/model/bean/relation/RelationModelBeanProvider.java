// Stand-in for the maker's base-service module (kd.epm.epbs.common): fields of relation (list) business models.
package kd.epm.epbs.common.model.bean.relation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class RelationModelBeanProvider {

    public static BizModelBean getRelationModelBeanById(long modelId, Long bizModelId) {
        return EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }

    public static BizModelBean getRelationModelBeanByNum(long modelId, String bizModelNumber) {
        return EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber);
    }

    /** The fields by number, in order. */
    public static Map<String, BizModelFieldBean> getFieldBeanMap(BizModelBean bizModel) {
        Map<String, BizModelFieldBean> map = new LinkedHashMap<>();
        if (bizModel != null) {
            for (IBizModelDim d : bizModel.getBizModelDimCollection()) {
                map.put(d.getNumber(), (BizModelFieldBean) d);
            }
        }
        return map;
    }

    /** Every field of a stored model is enabled, so the flag changes nothing. */
    public static Map<String, BizModelFieldBean> getFieldBeanMap(BizModelBean bizModel, boolean onlyEnable) {
        return getFieldBeanMap(bizModel);
    }

    public static Map<String, BizModelFieldBean> getFieldBeanMap(Long modelId, Long bizModelId) {
        return getFieldBeanMap(getRelationModelBeanById(modelId == null ? 0L : modelId, bizModelId));
    }

    public static Map<String, BizModelFieldBean> getFieldBeanMap(long modelId, Long bizModelId) {
        return getFieldBeanMap(getRelationModelBeanById(modelId, bizModelId));
    }

    public static Map<String, BizModelFieldBean> getFieldBeanMap(long modelId, String bizModelNumber) {
        return getFieldBeanMap(getRelationModelBeanByNum(modelId, bizModelNumber));
    }

    public static Map<Long, String> getFieldIdToNumMap(BizModelBean bizModel) {
        Map<Long, String> map = new LinkedHashMap<>();
        getFieldBeanMap(bizModel).values().forEach(f -> map.put(f.getId(), f.getNumber()));
        return map;
    }

    public static List<String> getFieldNums(BizModelBean bizModel) {
        return new ArrayList<>(getFieldBeanMap(bizModel).keySet());
    }

    public static List<String> getEnableFieldNums(BizModelBean bizModel) {
        return getFieldNums(bizModel);
    }

    public static BizModelFieldBean getRelationFieldBean(BizModelBean bizModel, String fieldNumber) {
        return getFieldBeanMap(bizModel).get(fieldNumber);
    }

    public static BizModelFieldBean getRelationFieldBean(long modelId, Long bizModelId, String fieldNumber) {
        return getRelationFieldBean(getRelationModelBeanById(modelId, bizModelId), fieldNumber);
    }

    public static BizModelFieldBean getRelationFieldBean(long modelId, String bizModelNumber, String fieldNumber) {
        return getRelationFieldBean(getRelationModelBeanByNum(modelId, bizModelNumber), fieldNumber);
    }

    /** The views a field may use (its own list, else its domain's for the dimension). */
    public static List<Long> getViewIdsByFieldBean(BizModelFieldBean field) {
        if (!field.getViewIds().isEmpty()) {
            return new ArrayList<>(field.getViewIds());
        }
        BizModelBean bm = field.getBizModelBean();
        return bm == null || bm.getDomainBean() == null ? new ArrayList<>() : bm.getDomainBean().getDimViewIds(field.getDimensionId());
    }
}
