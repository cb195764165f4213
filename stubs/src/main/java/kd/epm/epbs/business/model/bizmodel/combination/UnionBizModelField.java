// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.combination): an output field of a union business model.
package kd.epm.epbs.business.model.bizmodel.combination;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class UnionBizModelField {
    private final Long dataModelId;
    private final String number;
    private final LocaleString name;
    private String dbDataType;
    private int fieldSize;
    private boolean mustInput;
    private boolean unique;
    private boolean dynamicCal;
    private boolean metric;
    private BizModelFieldInfoBean bizModelFieldInfo;

    public UnionBizModelField(Long dataModelId, String number, LocaleString name) {
        this.dataModelId = dataModelId;
        this.number = number;
        this.name = name;
    }

    /** A new field row (entity emr_relationmodelentity) of the model. */
    public DynamicObject beanToDynamicObject(EpbsModelCache modelCache) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("emr_relationmodelentity");
        dy.set("number", number);
        dy.set("name", name);
        dy.set("model", modelCache.getModelId());
        dy.set("datamodel", dataModelId);
        BizModelErDataTypeEnum type = BizModelErDataTypeEnum.getByDbFieldDateTypeEnum(dbDataType);
        dy.set("datatye", type == null ? BizModelErDataTypeEnum.STRING.getCode() : type.getCode());
        dy.set("type", metric ? "2" : "1");
        dy.set("fieldSize", fieldSize);
        dy.set("ismustinput", mustInput);
        dy.set("isunique", unique);
        dy.set("dynamiccal", dynamicCal);
        dy.set("ismetric", metric);
        return dy;
    }

    /** The source field this one stands for, or null for a field of its own. */
    public BizModelFieldInfoBean getBizModelFieldInfo() {
        return bizModelFieldInfo;
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public String getNumber() {
        return number;
    }

    public String getDbDataType() {
        return dbDataType;
    }

    public void setDbDataType(String dbDataType) {
        this.dbDataType = dbDataType;
    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = fieldSize;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = Boolean.TRUE.equals(mustInput);
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public void setDynamicCal(boolean dynamicCal) {
        this.dynamicCal = dynamicCal;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }
}
