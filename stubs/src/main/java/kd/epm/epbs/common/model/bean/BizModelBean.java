// Stand-in for the maker's base-service module (kd.epm.epbs.common): a business model of a model, with its fields.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.IDUtils;

public class BizModelBean extends AbstractBizModelBean<IBizModelDim> {

    private static final long serialVersionUID = 1L;
    private final transient EpbsModelCache cache;
    private final Long domainId;
    private final String type;
    private final boolean enable;
    private final String storageDbType;
    private final String dynFormId;
    private final String cube;
    private final String uniquecheck;

    public BizModelBean(EpbsModelCache cache, Long id, String number, String name, Long domainId, String type, boolean extMulti,
            boolean enable, String storageDbType, String dynFormId, String cube, String uniquecheck) {
        super(id, number, name, !BizModelTypeEnum.RELATION.getValue().equals(type) && !BizModelTypeEnum.INDICATOR.getValue().equals(type),
                extMulti);
        this.cache = cache;
        this.domainId = domainId;
        this.type = type;
        this.enable = enable;
        this.storageDbType = storageDbType;
        this.dynFormId = dynFormId;
        this.cube = cube == null ? number : cube;
        this.uniquecheck = uniquecheck == null ? "" : uniquecheck;
    }

    public void addField(BizModelFieldBean field) {
        dims.put(field.getNumber(), field);
    }

    public EpbsModelCache getModelCache() {
        return cache;
    }

    public long getModelId() {
        return cache.getModelId();
    }

    public Long getBizModelDomainId() {
        return domainId;
    }

    public BizModelDomainBean getDomainBean() {
        return cache.getBizModelDomainById(domainId);
    }

    /** Fields by field id and, for dimension fields, by dimension id too. */
    public Map<Long, BizModelFieldBean> getBizModelFieldMap() {
        // each field once in values(), though it is found under both keys
        Map<Long, BizModelFieldBean> map = new LinkedHashMap<Long, BizModelFieldBean>() {
            @Override
            public Collection<BizModelFieldBean> values() {
                return new java.util.ArrayList<>(new java.util.LinkedHashSet<>(super.values()));
            }
        };
        for (IBizModelDim d : dims.values()) {
            if (IDUtils.isNotNull(d.getDimensionId())) {
                map.put(d.getDimensionId(), (BizModelFieldBean) d);
            }
        }
        for (IBizModelDim d : dims.values()) {
            map.put(d.getId(), (BizModelFieldBean) d);
        }
        return map;
    }

    public IBizModelDim getBizModelDim(String number) {
        IBizModelDim d = dims.get(number);
        if (d == null && number != null) {
            d = dims.values().stream().filter(e -> number.equalsIgnoreCase(e.getNumber())).findFirst().orElse(null);
        }
        return d;
    }

    /** By field id, else by dimension id. */
    public IBizModelDim getBizModelDim(Long id) {
        return getBizModelFieldMap().get(id);
    }

    public IBizModelDim getBizModelDim(long id) {
        return getBizModelDim(Long.valueOf(id));
    }

    /** Enabled fields only when asked; every field of a stored model is enabled. */
    public Collection<IBizModelDim> getBizModelDimCollection(boolean onlyEnable) {
        return getBizModelDimCollection();
    }

    /** The fields on the given dimension. */
    public List<IBizModelDim> getBizModelDimCollection(long dimensionId) {
        return dims.values().stream().filter(d -> d.getDimensionId() == dimensionId).collect(Collectors.toList());
    }

    /** The dimension ids of the fields. */
    public Set<Long> getDimensions() {
        return getDimensions(true);
    }

    /** The dimension ids of the fields; every field of a stored model is enabled. */
    public Set<Long> getDimensions(boolean onlyEnable) {
        Set<Long> set = new LinkedHashSet<>();
        for (IBizModelDim d : dims.values()) {
            if (IDUtils.isNotNull(d.getDimensionId())) {
                set.add(d.getDimensionId());
            }
        }
        return set;
    }

    public List<IBizModelDim> getMetricFields() {
        return dims.values().stream().filter(IBizModelDim::isMetric).collect(Collectors.toList());
    }

    /** The views the field (by id, or by dimension id) may use: its own list, else its domain's. */
    public List<Long> getDimViewIds(Long fieldId) {
        IBizModelDim d = getBizModelDim(fieldId);
        if (d == null) {
            return new ArrayList<>();
        }
        if (!d.getViewIds().isEmpty()) {
            return new ArrayList<>(d.getViewIds());
        }
        BizModelDomainBean domain = getDomainBean();
        return domain == null ? new ArrayList<>() : domain.getDimViewIds(d.getDimensionId());
    }

    /** The "From" field that mirrors the entity dimension (the only "From" field when none names it). */
    public IBizModelDim getFromEntityDimension(Long entityDimId) {
        List<BizModelFieldBean> froms = new ArrayList<>();
        for (IBizModelDim d : dims.values()) {
            if (d.getDimType() == kd.epm.epbs.common.enums.model.DimTypeEnum.From) {
                froms.add((BizModelFieldBean) d);
            }
        }
        for (BizModelFieldBean f : froms) {
            if (f.getRefDimensionId().equals(entityDimId)) {
                return f;
            }
        }
        return froms.size() == 1 ? froms.get(0) : null;
    }

    public String getDynFormId() {
        return dynFormId;
    }

    public String getCube() {
        return cube;
    }

    /** Comma separated ids of the fields that make a row unique. */
    public String getUniquecheck() {
        return uniquecheck;
    }

    public List<String> getUniquecheckList() {
        List<String> list = new ArrayList<>();
        for (String s : uniquecheck.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    public boolean isEnable() {
        return enable;
    }

    public BizModelTypeEnum getType() {
        for (BizModelTypeEnum e : BizModelTypeEnum.values()) {
            if (e.getValue().equals(type)) {
                return e;
            }
        }
        return BizModelTypeEnum.MUITL;
    }

    public boolean isMultiModel() {
        return getType() == BizModelTypeEnum.MUITL;
    }

    public boolean isMultiAndNotExtModel() {
        return isMultiModel() && !extMulti;
    }

    public boolean isRelationModel() {
        return getType() == BizModelTypeEnum.RELATION;
    }

    public boolean isRelationModelOrExtMultiModel() {
        return isRelationModel() || isExtMultiModel();
    }

    public boolean isMddx() {
        return DataSourceTypeEnum.MDDX.getNumber().equals(storageDbType);
    }
}
