// Stand-in for the maker's base-service module (kd.epm.epbs.common): a model's metadata (dimensions, views, business models, domains) read from the store.
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.LongUtil;

public class EpbsModelCache {

    private final long modelId;
    private ModelBean model;
    private Map<Long, DimensionBean> dimensions;
    private Map<Long, ViewBean> views;
    private Map<Long, BizModelDomainBean> domains;
    private Map<Long, BizModelBean> bizModels;

    /** A cache of no model: everything is empty. */
    public EpbsModelCache() {
        this(0L);
    }

    public EpbsModelCache(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public AuthSetCache getAuthSet() {
        return new AuthSetCache(modelId);
    }

    public ModelBean getModel() {
        if (model == null) {
            List<DynamicObject> rows = StoreReader.load("epbs_model", "id,number,name,shownumber,srcappnum",
                    new QFilter("id", "=", modelId));
            DynamicObject r = rows.isEmpty() ? null : rows.get(0);
            model = r == null ? new ModelBean(modelId, "", "", null, null)
                    : new ModelBean(modelId, StoreReader.str(r, "number"), StoreReader.str(r, "name"), StoreReader.str(r, "shownumber"),
                            StoreReader.str(r, "srcappnum"));
        }
        return model;
    }

    /** The entity the model's app keeps a base entity's rows in: "epbs_x" becomes "<app>_x" (e.g. emr_enum_val). */
    public String getMetaDataEntity(String baseEntity) {
        return baseEntity != null && baseEntity.startsWith("epbs_") ? getModel().getSrcAppNum() + baseEntity.substring(4) : baseEntity;
    }

    public Map<Long, DimensionBean> getDimensionMap() {
        if (dimensions == null) {
            dimensions = new LinkedHashMap<>();
            Map<Long, DynamicObject> types = new LinkedHashMap<>();
            StoreReader.load("epbs_dimtype", "id,number,type,membertreemodel").forEach(t -> types.put(StoreReader.lng(t, "id"), t));
            for (DynamicObject r : StoreReader.load("epbs_dimension",
                    "id,number,name,model,dseq,shortnumber,nonemembernumber,dtypeid", new QFilter("model", "=", modelId))) {
                Object ref = StoreReader.val(r, "dtypeid");
                DynamicObject t = ref instanceof DynamicObject ? (DynamicObject) ref : types.get(StoreReader.lng(r, "dtypeid"));
                String typeValue = t == null ? null : StoreReader.str(t, "type");
                String memberModel = t == null ? null : StoreReader.str(t, "membertreemodel");
                DimTypeBean type = new DimTypeBean(DimTypeEnum.getDimType(typeValue == null ? StoreReader.str(t == null ? r : t, "number") : typeValue),
                        memberModel == null || memberModel.isEmpty() ? "epbs_member" : memberModel);
                long id = StoreReader.lng(r, "id");
                dimensions.put(id, new DimensionBean(modelId, id, StoreReader.str(r, "number"), StoreReader.str(r, "name"), type,
                        (int) StoreReader.lng(r, "dseq"), StoreReader.str(r, "shortnumber"), StoreReader.str(r, "nonemembernumber")));
            }
        }
        return dimensions;
    }

    public Collection<DimensionBean> getDimensionCollection() {
        return getDimensionMap().values();
    }

    public DimensionBean getDimensionById(Long id) {
        return id == null ? null : getDimensionMap().get(id);
    }

    public DimensionBean getDimensionById(long id) {
        return getDimensionMap().get(id);
    }

    public DimensionBean getDimension(String number) {
        return getDimensionMap().values().stream().filter(d -> d.getNumber() != null && d.getNumber().equalsIgnoreCase(number))
                .findFirst().orElse(null);
    }

    /** The model's currency dimension, null when it has none. */
    public DimensionBean getCurrencyDimension() {
        return getDimensionMap().values().stream().filter(d -> d.getDimType() != null && d.getDimType().getDimTypeEnum() == DimTypeEnum.Currency)
                .findFirst().orElse(null);
    }

    public DimTypeBean getDimTypeByDimensionId(long dimId) {
        DimensionBean d = getDimensionById(dimId);
        return d == null ? null : d.getDimType();
    }

    public DimTypeEnum getDimTypeEnumByDimNumber(String number) {
        DimensionBean d = getDimension(number);
        return d == null ? null : d.getDimType().getDimTypeEnum();
    }

    private Map<Long, ViewBean> views() {
        if (views == null) {
            views = new LinkedHashMap<>();
            for (DynamicObject r : StoreReader.load("epbs_dimensionview", "id,number,name,dimension,groupid,isgroup,isconsolidation")) {
                long dimId = StoreReader.lng(r, "dimension");
                if (getDimensionMap().containsKey(dimId)) {
                    long id = StoreReader.lng(r, "id");
                    views.put(id, new ViewBean(id, StoreReader.str(r, "number"), StoreReader.str(r, "name"), dimId,
                            StoreReader.lng(r, "groupid"), StoreReader.bool(r, "isgroup"), StoreReader.bool(r, "isconsolidation")));
                }
            }
        }
        return views;
    }

    public Collection<ViewBean> getViewCollectionByDim(Long dimId) {
        List<ViewBean> list = new ArrayList<>();
        views().values().stream().filter(v -> dimId != null && v.getDimensionId() == dimId).forEach(list::add);
        return list;
    }

    /** The dimension's default view: its first non-group view (null when it has none). */
    public ViewBean getDefaultView(Long dimId) {
        return getViewCollectionByDim(dimId).stream().filter(v -> !v.isGroup()).findFirst().orElse(null);
    }

    public ViewBean getViewById(Long id) {
        return id == null ? null : views().get(id);
    }

    public ViewBean getView(String dimNumber, String viewNumber) {
        DimensionBean d = getDimension(dimNumber);
        return d == null ? null : views().values().stream()
                .filter(v -> v.getDimensionId() == d.getId() && v.getNumber().equals(viewNumber)).findFirst().orElse(null);
    }

    public BizModelDomainBean getBizModelDomainById(Long id) {
        if (domains == null) {
            domains = new LinkedHashMap<>();
            for (DynamicObject r : StoreReader.load("emr_businessdomain",
                    "id,number,name,model,isconsolidation,dimensions,consolidationdims,dimviews", new QFilter("model", "=", modelId))) {
                Map<Long, List<Long>> dimViews = new LinkedHashMap<>();
                String text = StoreReader.str(r, "dimviews");
                if (text != null && !text.isEmpty()) {
                    JSONObject json = JSON.parseObject(text);
                    for (String k : json.keySet()) {
                        JSONArray arr = json.getJSONArray(k);
                        List<Long> ids = new ArrayList<>();
                        arr.forEach(o -> ids.add(LongUtil.toLong(o)));
                        dimViews.put(LongUtil.toLong(k), ids);
                    }
                }
                long domainId = StoreReader.lng(r, "id");
                domains.put(domainId, new BizModelDomainBean(this, domainId, StoreReader.str(r, "number"), StoreReader.str(r, "name"),
                        StoreReader.bool(r, "isconsolidation"), StoreReader.ids(StoreReader.str(r, "dimensions")),
                        new HashSet<>(StoreReader.ids(StoreReader.str(r, "consolidationdims"))), dimViews));
            }
        }
        return id == null ? null : domains.get(id);
    }

    public BizModelDomainBean getBizModelDomainById(long id) {
        return getBizModelDomainById(Long.valueOf(id));
    }

    public Map<Long, BizModelBean> getBizModelMap() {
        if (bizModels == null) {
            bizModels = new LinkedHashMap<>();
            for (DynamicObject r : StoreReader.load("emr_bizmodel",
                    "id,number,name,model,type,isextmulti,businessdomainid,enable,storagedbtype,dynformid,cube,uniquecheck",
                    new QFilter("model", "=", modelId))) {
                long id = StoreReader.lng(r, "id");
                Object enable = StoreReader.val(r, "enable");
                bizModels.put(id, new BizModelBean(this, id, StoreReader.str(r, "number"), StoreReader.str(r, "name"),
                        StoreReader.lng(r, "businessdomainid"), StoreReader.str(r, "type"), StoreReader.bool(r, "isextmulti"),
                        enable == null || StoreReader.bool(r, "enable"), StoreReader.str(r, "storagedbtype"),
                        StoreReader.str(r, "dynformid"), StoreReader.str(r, "cube"), StoreReader.str(r, "uniquecheck")));
            }
            if (!bizModels.isEmpty()) {
                for (DynamicObject r : StoreReader.load("emr_relationmodelentity", "id,number,name,bizmodel,dimension,datatye,type,"
                        + "enumid,createtype,ismetric,mustinput,mddimtype,storagetype,dimviews,businessdomainid,dseq,fieldsize,refdimension",
                        new QFilter("bizmodel", "in", new ArrayList<>(bizModels.keySet())))) {
                    BizModelBean bm = bizModels.get(StoreReader.lng(r, "bizmodel"));
                    long dimId = StoreReader.lng(r, "dimension");
                    String dataType = StoreReader.str(r, "datatye");
                    BizModelFieldBean field = new BizModelFieldBean(this, bm.getId(), StoreReader.lng(r, "id"), StoreReader.str(r, "number"),
                            StoreReader.str(r, "name"), dimId,
                            dataType == null ? (dimId != 0L ? BizModelErDataTypeEnum.STRING : BizModelErDataTypeEnum.NUMBER)
                                    : BizModelErDataTypeEnum.getBizModelErTypeEnum(dataType),
                            RelationTypeEnum.getByType(StoreReader.str(r, "type")), StoreReader.lng(r, "enumid"),
                            StoreReader.str(r, "createtype"), StoreReader.bool(r, "ismetric"), StoreReader.bool(r, "mustinput"),
                            MDDimTypeEnum.getByValue(StoreReader.str(r, "mddimtype")),
                            BizModelStorageTypeEnum.get(StoreReader.str(r, "storagetype")), StoreReader.ids(StoreReader.str(r, "dimviews")),
                            StoreReader.lng(r, "businessdomainid") > 0);
                    Object dseq = StoreReader.val(r, "dseq");
                    field.setLayout(dseq == null ? null : (int) StoreReader.lng(r, "dseq"), (int) StoreReader.lng(r, "fieldsize"),
                            StoreReader.lng(r, "refdimension"));
                    bm.addField(field);
                }
            }
        }
        return bizModels;
    }

    public Collection<BizModelBean> getBizModelCollection() {
        return getBizModelMap().values();
    }

    public BizModelBean getBizModelById(Long id) {
        return id == null ? null : getBizModelMap().get(id);
    }

    public BizModelBean getBizModelById(long id) {
        return getBizModelMap().get(id);
    }

    public BizModelBean getBizModelByNum(String number) {
        return getBizModelMap().values().stream().filter(b -> b.getNumber().equals(number)).findFirst().orElse(null);
    }
}
