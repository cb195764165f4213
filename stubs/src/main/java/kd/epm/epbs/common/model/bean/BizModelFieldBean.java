// Stand-in for the maker's base-service module (kd.epm.epbs.common): a field of a business model.
package kd.epm.epbs.common.model.bean;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.IDUtils;

public class BizModelFieldBean extends BaseBean implements IBizModelDim {

    private static final long serialVersionUID = 1L;
    private final long modelId;
    private final long bizModelId;
    private final Long dimensionId;
    private final BizModelErDataTypeEnum dataType;
    private final RelationTypeEnum relationType;
    private final Long enumId;
    private final String createType;
    private final boolean metric;
    private final boolean mustInput;
    private final MDDimTypeEnum mdDimType;
    private final BizModelStorageTypeEnum storageType;
    private final List<Long> viewIds;
    private final boolean fromDomain;
    private Integer dseq;
    private int fieldSize = 50;
    private Long refDimensionId = 0L;
    private transient EpbsModelCache cache;

    public BizModelFieldBean(EpbsModelCache cache, long bizModelId, Long id, String number, String name, Long dimensionId,
            BizModelErDataTypeEnum dataType, RelationTypeEnum relationType, Long enumId, String createType, boolean metric,
            boolean mustInput, MDDimTypeEnum mdDimType, BizModelStorageTypeEnum storageType, List<Long> viewIds, boolean fromDomain) {
        super(id, number, name);
        this.cache = cache;
        this.modelId = cache.getModelId();
        this.bizModelId = bizModelId;
        this.dimensionId = dimensionId == null ? 0L : dimensionId;
        this.dataType = dataType;
        this.relationType = relationType;
        this.enumId = enumId == null ? 0L : enumId;
        this.createType = createType;
        this.metric = metric;
        this.mustInput = mustInput;
        this.mdDimType = mdDimType;
        this.storageType = storageType;
        this.viewIds = viewIds;
        this.fromDomain = fromDomain;
    }

    @Override
    public Long getDimensionId() {
        return dimensionId;
    }

    @Override
    public DimensionBean getDimensionBean() {
        return IDUtils.isNull(dimensionId) ? null : cache().getDimensionById(dimensionId);
    }

    @Override
    public DimTypeEnum getDimType() {
        DimensionBean d = getDimensionBean();
        return d == null ? null : d.getDimType().getDimTypeEnum();
    }

    @Override
    public BizModelErDataTypeEnum getDataType() {
        return dataType;
    }

    @Override
    public RelationTypeEnum getRelationType() {
        return relationType;
    }

    /** The relation type code. */
    public String getType() {
        return relationType.getType();
    }

    @Override
    public Long getEnumId() {
        return enumId;
    }

    public String getCreateType() {
        return createType;
    }

    @Override
    public boolean isMetric() {
        return metric;
    }

    @Override
    public Boolean getMustInput() {
        return mustInput;
    }

    @Override
    public MDDimTypeEnum getMdDimType() {
        return mdDimType;
    }

    @Override
    public BizModelStorageTypeEnum getBizModelStorageType() {
        return storageType;
    }

    @Override
    public List<Long> getViewIds() {
        return viewIds;
    }

    @Override
    public long getModeId() {
        return modelId;
    }

    @Override
    public Integer getDseq() {
        return dseq;
    }

    @Override
    public int getFieldSize() {
        return fieldSize;
    }

    /** The entity dimension a "From" field mirrors. */
    public Long getRefDimensionId() {
        return refDimensionId;
    }

    /** Display order, text length and mirrored dimension as stored. */
    public void setLayout(Integer dseq, int fieldSize, Long refDimensionId) {
        this.dseq = dseq;
        this.fieldSize = fieldSize > 0 ? fieldSize : 50;
        this.refDimensionId = refDimensionId == null ? 0L : refDimensionId;
    }

    @Override
    public boolean isFromDomain() {
        return fromDomain;
    }

    @Override
    public boolean isDecimal() {
        return dataType != null && dataType.isDecimal();
    }

    @Override
    public MemberBean getMember(String number) {
        DimensionBean d = getDimensionBean();
        return d == null ? null : EpbsMemberCacheHelper.get(modelId, d.getId()).getMember(number);
    }

    public BizModelBean getBizModelBean() {
        return cache().getBizModelById(bizModelId);
    }

    /** The model's cache; a bean read back from a page cache (serialized) finds it again by its model. */
    private EpbsModelCache cache() {
        if (cache == null) {
            cache = kd.epm.epbs.common.model.cache.EpbsModelCacheHelper.get(modelId);
        }
        return cache;
    }

    /** This field as a new row of emr_relationmodelentity (the field rows of business models). */
    public DynamicObject beanToDynamicObject(EpbsModelCache modelCache) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("emr_relationmodelentity");
        dy.set("number", getNumber());
        dy.set("name", getName());
        dy.set("bizmodel", bizModelId);
        dy.set("dimension", dimensionId);
        dy.set("datatye", dataType == null ? BizModelErDataTypeEnum.STRING.getCode() : dataType.getCode());
        dy.set("type", relationType.getType());
        dy.set("enumid", enumId);
        dy.set("createtype", createType);
        dy.set("ismetric", metric);
        dy.set("mustinput", mustInput);
        dy.set("mddimtype", mdDimType == null ? null : mdDimType.getValue());
        dy.set("dseq", dseq);
        dy.set("fieldsize", fieldSize);
        return dy;
    }

    public String getName() {
        return name;
    }
}
