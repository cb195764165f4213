/*
 * Reads a business model's dimensions once, in the constructor, into two insertion-ordered maps.
 * The first is the first dimension of each type; the second is every entity-type dimension by id.
 * Only the maps are serialized.
 */
package kd.epm.emr.business.adjust.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/**
 * What adjustments need of a business model: its main dimension of each type (the first field of
 * that type) and its subject dimensions (every entity-type field).
 */
public class AdjustBizModelBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so after deserialization this field is null, while the two maps still hold their
     * values.
     */
    private final transient BizModelBean bizModel;
    private final Map<DimTypeEnum, DimensionBean> mainDimType2IdMap = new LinkedHashMap<>();
    private final Map<Long, SubjectDimensionBean> subjectDimBeanMap = new LinkedHashMap<>();

    public AdjustBizModelBean(BizModelBean bizModel) {
        this.bizModel = bizModel;
        // A null model leaves both maps empty.
        if (bizModel == null) {
            return;
        }
        for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
            DimensionBean d = dim.getDimensionBean();
            if (d == null) {
                // Dimensions without a bean are skipped and count toward neither map.
                continue;
            }
            DimTypeEnum type = d.getDimType().getDimTypeEnum();
            // putIfAbsent keeps the first dimension met for each type. For example, if entity
            // dimensions 10 and 20 come in that order, the main entity dimension is 10.
            mainDimType2IdMap.putIfAbsent(type, d);
            if (type == DimTypeEnum.Entity) {
                // Every entity-type dimension is added under its id, and a repeated id keeps its
                // first bean.
                subjectDimBeanMap.putIfAbsent(d.getId(), new SubjectDimensionBean(d.getId(), d.getNumber(), d.getNameString()));
            }
        }
    }

    public BizModelBean getBizModel() {
        return bizModel;
    }

    public BizModelDomainBean getDomainBean() {
        return bizModel.getDomainBean();
    }

    public Map<DimTypeEnum, DimensionBean> getMainDimType2IdMap() {
        return mainDimType2IdMap;
    }

    public Map<Long, SubjectDimensionBean> getSubjectDimBeanMap() {
        return subjectDimBeanMap;
    }
}
