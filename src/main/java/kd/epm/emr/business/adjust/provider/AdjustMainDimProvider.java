package kd.epm.emr.business.adjust.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** The main dimensions of a business model (or domain) that adjustments are keyed by. */
public class AdjustMainDimProvider {
    /** Adjustment processes made on a consolidated (non-leaf) entity. */
    private static final Set<String> NONLEAF_PROCESS = Collections.singleton("CADJ");
    /** Adjustment processes made on a leaf entity. */
    private static final Set<String> LEAF_PROCESS = new HashSet<>(Arrays.asList("ERADJ", "RADJ"));
    /** Processes whose adjustments may be made in another currency than the entity's own. */
    private static final Set<String> CHANGE_CURRENCY_PROCESS = new HashSet<>(Arrays.asList("CADJ", "ERADJ"));

    public static AdjustBizModelBean getBizModelBean(Long modelId, Long bizModelId) {
        return new AdjustBizModelBean(bizModel(modelId, bizModelId));
    }

    private static BizModelBean bizModel(Long modelId, Long bizModelId) {
        return bizModelId == null ? null : EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }

    public static Map<DimTypeEnum, DimensionBean> getMainDimTypeByBizId(Long modelId, Long bizModelId) {
        return getBizModelBean(modelId, bizModelId).getMainDimType2IdMap();
    }

    public static DimensionBean getMainDimByDimType(Long modelId, Long bizModelId, DimTypeEnum type) {
        return getMainDimTypeByBizId(modelId, bizModelId).get(type);
    }

    /** The first dimension of each type of the domain. */
    public static Map<DimTypeEnum, DimensionBean> getMainDimTypeByDominId(Long modelId, Long domainId) {
        Map<DimTypeEnum, DimensionBean> map = new LinkedHashMap<>();
        BizModelDomainBean domain = domainId == null ? null : EpbsModelCacheHelper.get(modelId).getBizModelDomainById(domainId);
        if (domain != null) {
            for (Long dimId : domain.getDimensions()) {
                DimensionBean d = EpbsModelCacheHelper.get(modelId).getDimensionById(dimId);
                if (d != null) {
                    map.putIfAbsent(d.getDimType().getDimTypeEnum(), d);
                }
            }
        }
        return map;
    }

    /** The business model's fields of the dimension type, in field order. */
    public static List<IBizModelDim> getDimByDimType(Long modelId, Long bizModelId, DimTypeEnum type) {
        List<IBizModelDim> list = new ArrayList<>();
        BizModelBean bizModel = bizModel(modelId, bizModelId);
        if (bizModel != null) {
            for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
                if (dim.getDimensionBean() != null && dim.getDimensionBean().getDimType().getDimTypeEnum() == type) {
                    list.add(dim);
                }
            }
        }
        return list;
    }

    /** The business model's field of the number (field or dimension number); null when none. */
    public static IBizModelDim findDimBeanByNumber(Long modelId, Long bizModelId, String number) {
        BizModelBean bizModel = bizModel(modelId, bizModelId);
        if (bizModel == null) {
            return null;
        }
        for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
            if (dim.getNumber().equals(number) || dim.getDimensionBean() != null && dim.getDimensionBean().getNumber().equals(number)) {
                return dim;
            }
        }
        return null;
    }

    /** Dimension number to its position among the business model's dimension fields (field order). */
    public static Map<String, Integer> buildDimensionOrderMap(Long modelId, Long bizModelId) {
        Map<String, Integer> map = new LinkedHashMap<>();
        BizModelBean bizModel = bizModel(modelId, bizModelId);
        if (bizModel != null) {
            for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
                if (dim.getDimensionBean() != null && !map.containsKey(dim.getDimensionBean().getNumber())) {
                    map.put(dim.getDimensionBean().getNumber(), map.size());
                }
            }
        }
        return map;
    }

    public static boolean isAccessibleChangeCurrency(String processNumber) {
        return CHANGE_CURRENCY_PROCESS.contains(processNumber);
    }

    /** True for a process that is not one of the adjustment processes (its entity is not checked). */
    public static boolean isRelaProcess(MemberBean process) {
        return !NONLEAF_PROCESS.contains(process.getNumber()) && !LEAF_PROCESS.contains(process.getNumber());
    }

    /** The adjustment processes allowed on a leaf or a non-leaf entity. */
    public static Set<String> getAllProcessNum(boolean isLeafEntity) {
        return isLeafEntity ? LEAF_PROCESS : NONLEAF_PROCESS;
    }
}
