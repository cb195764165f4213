/*
 * Works out, for a model and a biz model, which fields of the biz model are hidden from the user
 * and what default value each field takes. getInstance builds a new instance on every call, and
 * the constructor reads the biz model from the model cache.
 */
package kd.epm.emr.business.report.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/** Field permissions of a relation model for the user: the fields hidden from the user and each field's default value. */
public class RelationDataPermService {
    private final Set<String> hiddenFields = new HashSet<>();

    private RelationDataPermService(long modelId, Long bizModelId) {
        // With no biz model id, or when no biz model is found, the hidden set stays empty.
        BizModelBean bizModel = bizModelId == null ? null : EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel != null) {
            for (IBizModelDim f : bizModel.getBizModelDimCollection(false)) {
                // A field is hidden when it appears in the collection got with false but not in
                // the one got with true.
                if (!bizModel.getBizModelDimCollection(true).contains(f)) {
                    hiddenFields.add(f.getNumber());
                }
            }
        }
    }

    public static RelationDataPermService getInstance(long modelId, Long bizModelId) {
        return new RelationDataPermService(modelId, bizModelId);
    }

    /** The fields that are not enabled for the user. */
    public Set<String> getHiddenFields() {
        // Returns the live set, not a copy.
        return hiddenFields;
    }

    /** Each field's default value: the member "None" of its dimension when the dimension has one. */
    public static Map<String, Object> getDefaultVals(BizModelBean bizModel) {
        Map<String, Object> m = new HashMap<>();
        if (bizModel != null) {
            for (IBizModelDim f : bizModel.getBizModelDimCollection(false)) {
                if (f.getDimensionBean() != null && f.getDimensionBean().getNoneMemberNumber() != null) {
                    m.put(f.getNumber(), f.getDimensionBean().getNoneMemberNumber());
                }
            }
        }
        return m;
    }
}
