/*
 * Popup list form that lets the user pick dimensions or fields of a business model and hands them
 * back to the form that opened it. On new data it reads the model, the business model and the
 * filter sets from the show parameters, builds one JSON row per eligible dimension or field, and
 * fills the entry grid. After binding, it preselects the rows whose id appears in the
 * "dimfield_selectids" parameter. Pressing OK turns the selected rows into FieldInfo objects,
 * adding enum items for enum fields, and rejects a selection that puts more than one member into
 * any dimension type listed in "banRepeatDimTypes". If the check passes, it returns the list to
 * the parent and closes. The page-cache entry "logicModel" holds the current business model as
 * JSON and is replaced when the user picks another business model through the F7 lookup.
 */
package kd.epm.emr.formplugin.sharefactor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.rules.models.RuleOptionProps;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @description 维度字段选择弹窗
 */
public class ShareFactorDimFieldSelectPlugin extends AbstractEmrBaseListPlugin implements AfterF7SelectListener {

    private static final String ENTRYENTITY = "entryentity";
    private static final String BTN_OK = "btnok";
    private static final String BIZMODEL = "bizmodel";
    /**
     * Page-cache key for the chosen business model as JSON. It is seeded from the show parameter
     * of the same name and overwritten by afterF7Select.
     */
    private static final String LogicModel = "logicModel";

    public void initialize() {
        super.initialize();
    }

    /**
     * The same name serves as the custom show parameter and as the model field that hold the model
     * id.
     */
    public String getModelSign() {
        return "modelid";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The casts assume the caller passed Long values for both ids; any other type fails with a
        // ClassCastException.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(getModelSign());
        Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodelid");
        // 放入参数
        getPageCache().put(LogicModel, JSONUtils.toString(this.getView().getFormShowParameter().getCustomParam(LogicModel)));
        this.getModel().setValue(getModelSign(), modelId);
        this.getModel().setValue(BIZMODEL, bizModelId);
        // The business model comes from the caller and is shown read-only.
        this.getView().setEnable(false, new String[]{BIZMODEL});
        // "ismul" is expected as a string, so a missing parameter parses as false. The flag is
        // handed to the entry grid through its control metadata.
        boolean isMul = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("ismul"));
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("ismul", isMul);
        this.getView().updateControlMetadata(ENTRYENTITY, paramMap);

        // Runs after the model id and business model are set, and rebuilds the grid rows from that
        // business model.
        dimFieldWriteBack(modelId, bizModelId);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case BIZMODEL:
                // Restricts the business model lookup to the domain passed in "domainId" and to
                // the current model.
                Long domainId = (Long) this.getView().getFormShowParameter().getCustomParam("domainId");
                Long modelId = getModelId();
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter filter = new QFilter("businessdomainid", "=", domainId);
                filter.and("model", "=", modelId);
                formShowParameter.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afevt) {
        // The cast holds because registerListener adds this listener only to the BIZMODEL
        // BasedataEdit.
        String key = ((BasedataEdit) afevt.getSource()).getKey();
        if (BIZMODEL.equalsIgnoreCase(key)) {
            Object newVaule = this.getModel().getValue(BIZMODEL);
            // Clearing the lookup leaves the cached logic model unchanged.
            if (Objects.isNull(newVaule)) {
                return;
            }
            Object id = ((DynamicObject) newVaule).get("id");
            String name = ((OrmLocaleValue) ((DynamicObject) newVaule).get("name")).getLocaleValue();
            String number = ((DynamicObject) newVaule).getString("number");
            // Caches the id, the localized name and the number of the newly chosen business model
            // under the logicModel key.
            RuleOptionProps props = new RuleOptionProps(id.toString(), name, number);
            getPageCache().put(LogicModel, JSONUtils.toString(props));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        Control control = getControl(ENTRYENTITY);
        if (control != null) {
            // The OK button listener is registered only when the entry grid exists.
            addClickListeners(new String[]{BTN_OK});
        }
        if (getControl(BIZMODEL) != null) {
            BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(BIZMODEL);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            case BTN_OK:
                returnData();
                break;
        }
    }

    /**
     * With no rows selected, it shows a tip and keeps the popup open; otherwise it validates the
     * selection and then returns it.
     */
    private void returnData() {
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度/字段。", "ShareFactorDimFieldSelectPlugin_0", "epm-emr-formplugin"));
            return;
        }
        List<FieldInfo> fields = getFields(selectRows);
        // The set is null when the parent passed no banRepeatDimTypes, and then the duplicate
        // check is skipped entirely.
        Set<Object> banRepeatDimTypes = jsonArrayToHashSet((JSONArray) this.getView().getFormShowParameter().getCustomParam("banRepeatDimTypes"));
        // 如果维度存在禁重复的维度类型，则验证
        if (banRepeatDimTypes != null && !banRepeatDimTypes.isEmpty()) {
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
            // Groups the numbers of the selected dimensions by dimension-type value. Rows without
            // a dimension id, which are plain fields, are left out of this grouping.
            Map<String, List<String>> dimTypeFieldNamesMap = new HashMap<>(16);
            // 将已选择的字段按照维度类型进行分组
            fields.stream()
                    .filter(field -> IDUtils.isNotNull(field.getDimId()))
                    .forEach(field -> {
                        // Assumes every selected dimension id resolves in the model cache.
                        DimensionBean dimension = (DimensionBean) emrModelCache.getDimensionById(field.getDimId());
                        dimTypeFieldNamesMap.computeIfAbsent(dimension.getDimType().getDimTypeEnum().getValue(), k -> new ArrayList<>())
                                .add(field.getNumber());
                    });
            // 检查是否有维度类型中维度成员的数量大于1，如果有则返回错误信息
            String errorMsg = banRepeatDimTypes.stream()
                    .map(Object::toString)
                    .filter(type -> dimTypeFieldNamesMap.getOrDefault(type, Collections.emptyList()).size() > 1)
                    .map(type -> ResManager.loadKDString("编码%1$s的维度相同,请只选择一个%2$s维度成员。", "ShareFactorDimFieldSelectPlugin_1", "epm-emr-formplugin",
                            String.join(",", dimTypeFieldNamesMap.get(type)), DimTypeEnum.getDimType(type).getName().loadKDString()))
                    .collect(Collectors.joining());
            // One message is concatenated for each banned type that has more than one member. For
            // example, two selected dimensions numbered A and B of the same banned type produce a
            // message naming "A,B" and that type.
            if (StringUtils.isNotEmpty(errorMsg)) {
                this.getView().showTipNotification(errorMsg);
                return;
            }
        }
        // The fields are set as return data and also pushed to the parent before the popup closes.
        this.getView().setReturnData(fields);
        this.getView().returnDataToParent(fields);
        this.getView().close();
    }

    /**
     * Builds one FieldInfo per selected row, in selection order, from the id, dimensionid, number,
     * name and datatype columns. Enum-typed rows also get their enum items, enum id and show type.
     */
    private List<FieldInfo> getFields(int[] selectRows) {
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            return new ArrayList<>();
        }
        List<FieldInfo> fields = new ArrayList<>(selectRows.length);
        long modelId = getModelId();
        Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodelid");
        // The business model is read from the show parameter, not from the BIZMODEL field, so a
        // later F7 change does not affect how enums are resolved here.
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows[i]);
            BizModelErDataTypeEnum datatype = BizModelErDataTypeEnum.getBizModelErTypeEnum(entryRowEntity.getString("datatype"));
            FieldInfo info = new FieldInfo(entryRowEntity.getLong("id"), entryRowEntity.getLong("dimensionid"),
                    entryRowEntity.getString("number"), entryRowEntity.getString("name"), datatype, true, false);
            if (BizModelErDataTypeEnum.ENUMTP == datatype) {
                List<Pair<String, Object>> eunmList = new ArrayList<>(16);
                IBizModelDim fieldBean = bizModel.getBizModelDim(entryRowEntity.getLong("id"));
                EnumBean enumBean = EpbsEnumCacheHelper.get(modelId, fieldBean.getEnumId()).getEnum();
                enumBean.getEnumValueBeanMap().forEach((key, value) -> {
                    // When the enum allows detail, only leaf values become items; otherwise every
                    // value does. Each pair holds the value's key and its name.
                    if (enumBean.getAllowDetail()) {
                        if (value.getLeaf()) {
                            eunmList.add(Pair.onePair(key, value.getNameString()));
                        }
                    } else {
                        eunmList.add(Pair.onePair(key, value.getNameString()));
                    }
                });
                info.setEunmItems(eunmList);
                info.setEunmId(fieldBean.getEnumId());
                info.setEunmShowType(enumBean.getSelectType());
            }

            fields.add(info);
        }

        return fields;
    }

    /**
     * For multi-dimension, non-extended models, a business-model dimension found in the model's
     * dimension map is kept when its type is in filterDimTypes (if given), its id or dimension id
     * is in filterIds (if given), and neither id is in expressIds. For relation or extended multi
     * models, a field is kept when its id is not in expressIds and, if filterIds is given, is in
     * filterIds; dimension-backed fields must also pass the type filter. Any other model kind
     * yields an empty list, which empties the grid.
     */
    private void dimFieldWriteBack(Long modelId, Long bizModelId) {
        // For expressIds and filterIds, a null set means no restriction. An empty filterIds set
        // excludes every row.
        Set<Object> expressIds = jsonArrayToHashSet((JSONArray) this.getView().getFormShowParameter().getCustomParam("expressIds"));
        Set<Object> filterIds = jsonArrayToHashSet((JSONArray) this.getView().getFormShowParameter().getCustomParam("filterIds"));
        Set<Object> filterDimTypes = jsonArrayToHashSet((JSONArray) this.getView().getFormShowParameter().getCustomParam("filterDimTypes"));
        List<JSONObject> memberArray = new ArrayList<>();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Map<Long, DimensionBean> dimensionMap = emrModelCache.getDimensionMap();
        // 多维度
        BizModelBean bizModel = EpbsModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
        if (bizModel.isMultiAndNotExtModel()) {
            bizModel.getBizModelDimCollection()
                    .forEach(bizModelDim -> {
                        // Dimensions missing from the model's dimension map are skipped.
                        DimensionBean dimensionBean = dimensionMap.getOrDefault(bizModelDim.getDimensionId(), null);
                        if (dimensionBean != null) {
                            // 业务模型没有维度的主键ID，再包装一层
                            Long dimensionBeanId = dimensionBean.getId();
                            // 若过滤的维度类型有值，则需要操作，若无则忽略该条件
                            if (!CollectionUtils.isEmpty(filterDimTypes)) {
                                // 过滤不需要的维度类型
                                String currentDimType = emrModelCache.getDimTypeByDimensionId(dimensionBeanId).getDimTypeEnum().getValue();
                                // Dimension-type values are compared as strings against the set
                                // built from the JSON array.
                                if (!filterDimTypes.contains(currentDimType)) {
                                    return;
                                }
                            }
                            Long beanId = bizModelDim.getId();
                            // 依赖字段过滤
                            if (filterIds != null && !filterIds.contains(beanId) && !filterIds.contains(dimensionBeanId)) {
                                return;
                            }
                            JSONObject rowObj = new JSONObject();
                            rowObj.put("id", beanId);
                            rowObj.put("dimensionid", dimensionBeanId);
                            rowObj.put("name", dimensionBean.getName());
                            rowObj.put("number", dimensionBean.getNumber());
                            rowObj.put("fieldtype", "dim");
                            // Dimension rows are always given the string data type.
                            rowObj.put("datatype", BizModelErDataTypeEnum.STRING.getCode());
                            // 当前公式、排除的维度
                            if (expressIds == null || (!expressIds.contains(beanId) && !expressIds.contains(dimensionBeanId))) {
                                memberArray.add(rowObj);

                            }
                        }
                    });
        } else if (bizModel.isRelationModelOrExtMultiModel()) { // EXTMulti
            bizModel.getBizModelFieldMap().values()
                    .stream()
                    .filter(v -> (expressIds == null || !expressIds.contains(v.getId())))
                    .forEach(v -> {
                        JSONObject rowObj = new JSONObject();
                        Long dimensionId = v.getDimensionId();
                        Long id = v.getId();
                        // 依赖字段过滤
                        if (filterIds != null && !filterIds.contains(id)) {
                            return;
                        }
                        rowObj.put("id", id);
                        // 业务模型字段表存在一笔无id存在，即为字段
                        rowObj.put("dimensionid", dimensionId);
                        rowObj.put("name", v.getName());
                        rowObj.put("number", v.getNumber());
                        // A dimension id of 0 marks a plain field. Such a row skips the
                        // dimension-type filter and is added once it passes the expressIds and
                        // filterIds checks.
                        String fieldtype = dimensionId == 0L ? "field" : "dim";
                        rowObj.put("fieldtype", fieldtype);
                        rowObj.put("datatype", v.getDataType().getCode());
                        if (fieldtype.equals("dim")) {
                            // 若过滤的维度类型有值，则需要操作，反之则忽略
                            if (!CollectionUtils.isEmpty(filterDimTypes)) {
                                // The dimension-type filter applies only to dimension-backed
                                // fields.
                                String currentDimType = emrModelCache.getDimTypeByDimensionId(dimensionId).getDimTypeEnum().getValue();
                                if (filterDimTypes.contains(currentDimType)) {
                                    memberArray.add(rowObj);
                                }
                            } else {
                                memberArray.add(rowObj);
                            }
                        } else {
                            memberArray.add(rowObj);
                        }
                    });
        }
        doFillMappingData(memberArray);
    }

    /**
     * 带入选择的数据
     *
     * @param mappings
     */
    private void doFillMappingData(List<JSONObject> mappings) {
        // Clears the entry collection, then adds one row per JSON object in list order, copying
        // six columns into each row.
        int size = mappings.size();

        // 填充选择的数据
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);

        // 先清空分录
        entryEntity.clear();

        for (int i = 0; i < size; i++) {
            DynamicObject addNew = entryEntity.addNew();
            JSONObject dvo = mappings.get(i);
            addNew.set("id", dvo.get("id"));
            addNew.set("dimensionid", dvo.get("dimensionid"));
            addNew.set("name", dvo.get("name"));
            addNew.set("number", dvo.get("number"));
            addNew.set("fieldtype", dvo.get("fieldtype"));
            addNew.set("datatype", dvo.get("datatype"));
        }
        // The refresh makes the grid show the rebuilt collection.
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Preselects rows whose id is in the JSON list "dimfield_selectids". For example, ids
        // [5,9] against rows with ids 9, 3 and 5 select row indexes 0 and 2, with focus on row 0.
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
        String selectIdsStr = (String) getFormCustomParam("dimfield_selectids");
        int rowIndex = 0;
        if (Objects.nonNull(dynamicObjects) && StringUtils.isNotBlank(selectIdsStr)) {
            List<Long> selectIds = JSONUtils.parseArray(selectIdsStr, Long.class);
            if (CollectionUtils.isNotEmpty(selectIds)) {
                Set<Long> selectIdSet = new HashSet<>(selectIds);
                List<Integer> selectRowIndex = new ArrayList<>(selectIds.size());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (selectIdSet.contains(dynamicObject.getLong("id"))) {
                        selectRowIndex.add(rowIndex);
                    }
                    rowIndex++;
                }
                int[] selectRowIndexs = selectRowIndex.stream().mapToInt(Integer::intValue).toArray();
                // If no row matches, nothing is selected.
                if (selectRowIndexs != null && selectRowIndexs.length > 0) {
                    entryGrid.selectRows(selectRowIndexs, selectRowIndexs[0]);
                }
            }
        }
    }

    /**
     * Returns null for a null array, and callers treat null as "parameter absent".
     */
    private Set<Object> jsonArrayToHashSet(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        } else {
            return new HashSet<>(jsonArray);
        }
    }

}
