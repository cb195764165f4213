/*
 * Thin lookups over EpbsModelCacheHelper: business models, their fields, dimensions and domain
 * views. Every method checks its ids first and returns null or an empty list without touching the
 * cache when they are invalid. Field lookups all go through getBizModel, so callers cannot tell an
 * unknown business model from an unknown field. Callers such as AdanalyticsHelper read null as "no
 * longer exists".
 */
package kd.epm.emr.business.adanalytics.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

/**
 * Model metadata used by the analysis pages: business models, their relation fields and dimensions,
 * all read from the model cache.
 */
public class AdanalyticsModelHelper {

    /**
     * Returns null when either id is invalid, or when the model cache has no business model with
     * that id.
     */
    public static BizModelBean getBizModel(Long modelId, Long bizModelId) {
        if (!LongUtil.isvalidLong(modelId) || !LongUtil.isvalidLong(bizModelId)) {
            return null;
        }
        return EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }

    /** Ids of the model's enabled business models, in cache order. */
    public static List<Long> getBizModels(long modelId) {
        // An invalid model id yields a new, empty, mutable list.
        if (!LongUtil.isvalidLong(modelId)) {
            return new ArrayList<>(1);
        }
        // Disabled business models are left out, so createNewSaveDto never picks one as the
        // default.
        return EpbsModelCacheHelper.get(modelId).getBizModelCollection().stream()
                .filter(BizModelBean::isEnable).map(BizModelBean::getId).collect(Collectors.toList());
    }

    /**
     * Null for an invalid id; otherwise whatever the model's cache returns for the dimension id.
     */
    public static DimensionBean getDimensionById(long modelId, Long dimId) {
        if (!LongUtil.isvalidLong(modelId) || !LongUtil.isvalidLong(dimId)) {
            return null;
        }
        return EpbsModelCacheHelper.get(modelId).getDimensionById(dimId);
    }

    /** All fields of the business model, in field order; empty when the model is unknown. */
    public static List<BizModelFieldBean> getRelationFileds(Long modelId, Long bizModelId) {
        BizModelBean bizModel = getBizModel(modelId, bizModelId);
        if (bizModel == null) {
            return new ArrayList<>(1);
        }
        // Every entry of the business model's dim collection is cast to BizModelFieldBean, so the
        // collection must hold only that type.
        return bizModel.getBizModelDimCollection().stream().map(d -> (BizModelFieldBean) d).collect(Collectors.toList());
    }

    /** The fields whose ids are in the list, kept in the list's order. */
    public static List<BizModelFieldBean> getRelationFileds(List<BizModelFieldBean> fields, List<Long> ids) {
        // Null fields or ids give an empty list. Ids with no matching field are skipped, and a
        // repeated id adds the field again: ids [7, 9, 7] over fields {7, 8} give [field 7, field
        // 7].
        List<BizModelFieldBean> result = new ArrayList<>(ids == null ? 1 : ids.size());
        if (fields == null || ids == null) {
            return result;
        }
        for (Long id : ids) {
            // Each id scans the whole field list, comparing the Long ids with equals.
            fields.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(result::add);
        }
        return result;
    }

    public static BizModelFieldBean getRelationFiled(Long modelId, Long bizModelId, Long fieldId) {
        BizModelBean bizModel = getBizModel(modelId, bizModelId);
        if (bizModel == null || fieldId == null) {
            return null;
        }
        // Looked up by id in the business model's field map. Returns null for an unknown model, a
        // null id, or an id that is not in the map.
        return bizModel.getBizModelFieldMap().get(fieldId);
    }

    /** The metric (amount) fields of the business model. */
    public static List<BizModelFieldBean> getFmoneyRelationFileds(Long modelId, Long bizModelId) {
        return getRelationFileds(modelId, bizModelId).stream().filter(BizModelFieldBean::isMetric).collect(Collectors.toList());
    }

    /** The entity dimensions the business model's fields refer to, each once. */
    public static List<DimensionBean> getMainEntitys(Long modelId, Long bizModelId) {
        // Walks the fields in order. A dimension referenced by several fields is added once, at
        // its first field, with duplicates compared by id.
        List<DimensionBean> result = new ArrayList<>(2);
        for (BizModelFieldBean field : getRelationFileds(modelId, bizModelId)) {
            DimensionBean dim = field.getDimensionBean();
            if (dim != null && dim.getDimType() != null && dim.getDimType().getDimTypeEnum() == DimTypeEnum.Entity
                    && result.stream().noneMatch(d -> d.getId().equals(dim.getId()))) {
                result.add(dim);
            }
        }
        return result;
    }

    /** The view ids the business model's domain allows for the dimension. */
    public static List<Long> getDomainViewCollectionByDim(Long modelId, Long bizModelId, Long dimId) {
        BizModelBean bizModel = getBizModel(modelId, bizModelId);
        if (bizModel == null || bizModel.getDomainBean() == null) {
            // No business model or no domain gives an immutable empty list, so callers must not
            // add to the result.
            return Collections.emptyList();
        }
        List<Long> ids = bizModel.getDomainBean().getDimViewIds(dimId);
        // A null list from the domain is also turned into an immutable empty list.
        return ids == null ? Collections.emptyList() : ids;
    }
}
