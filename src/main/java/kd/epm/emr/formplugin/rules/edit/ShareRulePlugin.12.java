package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorAmortizeMethodEnum;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareFactorValueTypeEnum;
import kd.epm.emr.business.rules.sharerule.enums.ShareFactorAmortizeInputTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {

    //根据分摊系数填充系数维度字段分录
    private void shareFactorFillFactorDimFiledEntity() {
        // The flag is set before the entry is cleared and is not reset anywhere in this method.
        getPageCache().put("cache_isfillfactor", "true");
        DynamicObject shareFactor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
        // 清空系数维度分录
        this.getModel().deleteEntryData("factor_dimfieldentity");


        // 没有数据的话 直接初始化完成
        if (shareFactor == null) {
            // With no share factor, the dimension entry stays empty and the lock step below is
            // skipped. An empty dimension field list still reaches the lock step.
            return;
        }

        // 给分摊系数的维度信息填充
        DynamicObjectCollection dimFields = shareFactor.getDynamicObjectCollection("emr_sharefactor_dimfield");
        if (CollectionUtils.isNotEmpty(dimFields)) {
            //分摊系数维度设置-维度
            long modelId = shareFactor.getLong("model.id");
            long bizModelId = shareFactor.getLong("bizmodel.id");
            // 排除指标
            List<Long> bizModelMetricIds = EmrRuleHelper.getBizModelMetricIds(modelId, bizModelId);
            // Metric fields of the factor's biz model are excluded, so only dimension fields
            // become condition rows.
            List<Long> dimFieldIds = dimFields.stream().map(d -> d.getLong("beanid"))
                    .filter(fieldId -> !bizModelMetricIds.contains(fieldId))
                    .collect(Collectors.toList());

            List<FieldInfo> fieldInfoList = ShareFactorHelper.buildFields(modelId, bizModelId, dimFieldIds);

            if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                // Rows are created in bulk and then filled by index. Row i takes fieldInfoList
                // element i.
                this.getModel().batchCreateNewEntryRow("factor_dimfieldentity", fieldInfoList.size());
                int rowIndex = 0;
                boolean isAmortizeAssociateMetric = isAmortizeAssociateMetric();
                for (FieldInfo fieldInfo : fieldInfoList) {
                    this.getModel().setValue("factor_dimfieldid", fieldInfo.getId(), rowIndex);
                    this.getModel().setValue("factor_dimensionid", fieldInfo.getDimId(), rowIndex);
                    this.getModel().setValue("factor_dimfield", fieldInfo.getName(), rowIndex);
                    this.getModel().setValue("factor_datatype", fieldInfo.getType().getCode(), rowIndex);
                    //摊销量化方式为关联度量时，默认分组并关联源维度
                    if (isAmortizeAssociateMetric) {
                        this.getModel().setValue("factor_groupaccord", true, rowIndex);
                        this.getModel().setValue(getHiddenControlKey("factor_reforigindim"), fieldInfo.getId(), rowIndex);
                    }
                    rowIndex++;

                }
            }

        }
        //锁定分摊系数维度条件
        lockOrUnLockFactorEntity();
    }

    //分摊系数的摊销量化方式是否为关联度量
    private boolean isAmortizeAssociateMetric() {
        DynamicObject shareFactor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
        if (shareFactor == null) {
            return false;
        }
        String inputType = shareFactor.getString("amortizeinputtype");
        return ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(inputType);

    }

    //把分摊系数的摊销配置值填充到控件中
    private void fillShareFactorAmortizeContent() {
        DynamicObject shareFactor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
        //初始化摊销设置中的维度信息
        this.getModel().deleteEntryData("factor_dimfieldentity");
        //空时，不处理
        if (shareFactor == null) {
            // With no factor, only the dimension entry is cleared. The amortize header fields and
            // the ratio entry keep their previous values.
            return;
        }
        //摊销设置-基本信息
        String amortizeMethod = shareFactor.getString("amortizemethod");
        this.getModel().setValue("amortizemethod", amortizeMethod);
        this.getModel().setValue("isspecstart", shareFactor.get("isspecstart"));
        this.getModel().setValue("startperiod", shareFactor.get("periodmemberid"));
        this.getModel().setValue("amortizenum", shareFactor.get("amortizenum"));
        this.getModel().setValue("specmethod", shareFactor.get("specmethod"));

        this.getModel().deleteEntryData("amortizeratioentity");
        if (ShareFactorAmortizeMethodEnum.CUSTOM.getCode().equals(amortizeMethod)) {
            DynamicObjectCollection amortizeratioentity = shareFactor.getDynamicObjectCollection("amortizeratioentity");
            if (CollectionUtils.isNotEmpty(amortizeratioentity)) {
                this.getModel().batchCreateNewEntryRow("amortizeratioentity", amortizeratioentity.size());
                int rowNum = 0;
                for (DynamicObject dynamicObject : amortizeratioentity) {
                    // The period label is the 1-based row position, so the third ratio row shows
                    // "第3期". Ratios keep the factor's stored order.
                    this.getModel().setValue("amortizeperiod", String.format(ResManager.loadKDString("第%d期", "ShareRulePlugin_79", "epm-emr-formplugin", new Object[0]), rowNum + 1), rowNum);
                    this.getModel().setValue("amortizeratio", dynamicObject.getBigDecimal("ratio"), rowNum);
                    rowNum++;
                }

            }
        }
        //1.摊销设置中的维度信息 与分摊系数中的维度信息同步
        shareFactorFillFactorDimFiledEntity();


        //2.显示摊销-关联度量
        String inputType = shareFactor.getString("amortizeinputtype");
        // A blank input type is shown as MANUAL. The check below uses the raw value, so a blank
        // type never shows a metric.
        this.getModel().setValue("amortizeinputtype", StringUtils.isBlank(inputType) ? ShareFactorAmortizeInputTypeEnum.MANUAL.getCode() : inputType);
        //摊销-关联度量显示
        if (ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(inputType)) {
            long modelId = shareFactor.getLong("model.id");
            long bizmodelId = shareFactor.getLong("bizmodel.id");
            String metricNumber = shareFactor.getString("amortizemetricnumber");
            IBizModelDim bizModelDim = EpbsModelCacheHelper.get(modelId).getBizModelById(bizmodelId).getBizModelDim(metricNumber);
            if (Objects.nonNull(bizModelDim)) {
                this.getModel().setValue("amortizemetricnumber", bizModelDim.getNameString());
            } else if( DimConstant.MEASURE_KEY.equals(metricNumber)){
                this.getModel().setValue("amortizemetricnumber",ResManager.loadKDString("度量","ShareRulePlugin_80","epm-emr-formplugin", new Object[0]));
            }
        }
    }

    //获取分摊系数业务模型id==维度设置时选择业务模型id 还是指标范围 业务模型id
    private Long getFactorScopeBizModelId() {
        return getFactorScopeBizModelId(null);

    }

    //获取分摊系数业务模型id==维度设置时选择业务模型id 还是指标范围 业务模型id
    private Long getFactorScopeBizModelId(Long targetBizModelId) {
        long scopeBizModelId;
        //需要选择分摊系数时，跟随分摊系数的业务模型
        if (isNeedSelectFactor()) {
            DynamicObject factor = (DynamicObject) getModel().getValue("factor_sharefactor");
            if (factor == null) {
                // Returns 0 when a factor must be chosen but none is. Callers receive a non-null
                // Long in every case.
                return 0L;
            }
            scopeBizModelId = factor.getLong("bizmodel.id");
        } else {
            //否则跟随分摊规则所选择的指标范围
            scopeBizModelId = IDUtils.isNull(targetBizModelId) ? getF7ControlId("target_model") : targetBizModelId;
        }

        return scopeBizModelId;

    }

    //锁定分摊系数维度条件
    private void lockOrUnLockFactorEntity() {
        DynamicObjectCollection factorEntity = this.getModel().getEntryEntity("factor_dimfieldentity");
        Long originModelId = getF7ControlId("origin_model");
        Long factorScopeBizModelId = getFactorScopeBizModelId();
        //获取源范围对应的业务模型信息
        BizModelBean bizModelBean = IDUtils.isNotNull(originModelId) ? EmrModelCacheHelper.get(getModelId()).getBizModelById(originModelId) : null;
        BizModelBean factorBizModelBean = IDUtils.isNotNull(factorScopeBizModelId) ? EmrModelCacheHelper.get(getModelId()).getBizModelById(factorScopeBizModelId) : null;
        //分摊系数值类型
        String valueType = getFactorValueType();
        //系数值类型为百分比，或为摊销且量化方式不为关联度量时，锁定系数维度条件
        boolean isPrecentOrAmortize = ShareFactorValueTypeEnum.PERCENT.getCode().equals(valueType) ||
                ShareFactorTypeEnum.AMORTIZE.getCode().equals(getModel().getValue("factor_type")) && !isAmortizeAssociateMetric();
        if (CollectionUtils.isNotEmpty(factorEntity)) {
            //待批量执行的setValue
            List<Tuple<String, Object, Integer>> updateValueCommandList = new ArrayList<>(16);
            List<Integer> fillFactorRefOriginDim = new ArrayList<>(16);

            boolean isNeedSelectFactor = isNeedSelectFactor();

            int rowNum = 0;
            for (DynamicObject factor : factorEntity) {
                //显示设置
                this.getView().setEnable(!isNeedSelectFactor, rowNum, new String[]{"factor_dimfield"});
                //显示与原维度匹配的条件
                this.getView().setEnable(factor.getBoolean("factor_groupaccord"), rowNum, new String[]{"factor_reforigindim"});
                //系数值类型
                this.getView().setEnable(!isPrecentOrAmortize, rowNum, new String[]{"factor_condrange"});

                boolean isGroupAccordEnable = false;
                boolean isYearOrPeriodDim = false;
                //非 百分比且非摊销
                if (!isPrecentOrAmortize && bizModelBean != null && factorBizModelBean != null) {
                    long factorDimFieldId = factor.getLong("factor_dimfieldid");
                    IBizModelDim factorBizModelDim = factorBizModelBean.getBizModelDim(factorDimFieldId);
                    if (factorBizModelDim != null) {
                        // 字段无维度，或源范围的业务模型含有同一维度时，分组生效
                        if (IDUtils.isNull(factorBizModelDim.getDimensionId())
                                || CollectionUtils.isNotEmpty(bizModelBean.getBizModelDimCollection(factorBizModelDim.getDimensionId()))) {
                            //分组生效
                            isGroupAccordEnable = true;
                            DimensionBean dimensionBean = factorBizModelDim.getDimensionBean();
                            if (dimensionBean != null) {
                                DimTypeEnum dimTypeEnum = dimensionBean.getDimType().getDimTypeEnum();
                                // Year and period dimensions force group-accord on and clear and
                                // lock the condition range (see below).
                                if (dimTypeEnum == DimTypeEnum.Year || dimTypeEnum == DimTypeEnum.Period) {
                                    isYearOrPeriodDim = true;
                                }
                            }
                        }
                    }
                }

                //设置是否生效
                //分组不生效时，重置分组的值 取消选中
                this.getView().setEnable(isGroupAccordEnable, rowNum, new String[]{"factor_groupaccord"});
                if (!isGroupAccordEnable) {
                    //不能分摊的时候，则默认不勾选
                    updateValueCommandList.add(new Tuple<>("factor_groupaccord", false, rowNum));
                    this.getView().setEnable(false, rowNum, new String[]{"factor_reforigindim"});
                }
                // 维度为年、期间,默认选中分组，且不可编辑，且清空并锁定维度条件
                if (isYearOrPeriodDim) {
                    this.getModel().beginInit();
                    updateValueCommandList.add(new Tuple<>("factor_groupaccord", true, rowNum));
                    this.getView().setEnable(false, rowNum, new String[]{"factor_groupaccord"});
                    updateValueCommandList.add(new Tuple<>("factor_condrange", null, rowNum));
                    this.getView().setEnable(false, rowNum, new String[]{"factor_condrange"});
                    this.getModel().endInit();
                }

                //自动填充匹配的条件为源模型对应的字段
                if (isYearOrPeriodDim || factor.getBoolean("factor_groupaccord")){
                    fillFactorRefOriginDim.add(rowNum);
                }
                rowNum++;
            }
            // The first refresh applies the enable states. The second refresh, after the init
            // block, shows the written values.
            this.getView().updateView("factor_dimfieldentity");

            this.getModel().beginInit();
            //批量执行setValue
            for (Tuple<String, Object, Integer> commandTuple : updateValueCommandList) {
                this.getModel().setValue(commandTuple.p1, commandTuple.p2, commandTuple.p3);
            }

            // This runs after the queued values are written, inside the same init block, so each
            // listed row is filled using its updated group-accord setting.
            fillFactorRefOriginDim.forEach(this::fillFactorRefOriginDim);

            this.getModel().endInit();

            this.getView().updateView("factor_dimfieldentity");
        }
    }

    //填充规则影响范围
    private void fillTargetStorageEntity() {
        Set<Long> expressIds = new HashSet<>();
        // The hidden field holds a JSON array of Long ids. Those ids are left out of the storage
        // rows.
        String targetFieldStr = (String) this.getModel().getValue(getHiddenControlKey("target_field"));
        if (StringUtils.isNotEmpty(targetFieldStr)) {
            List<Long> targetFieldIds = JSONUtils.parseArray(targetFieldStr, Long.class);
            if (CollectionUtils.isNotEmpty(targetFieldIds)) {
                expressIds.addAll(targetFieldIds);
            }
        }
        Long targetModelId = getF7ControlId("target_model");
        //如果指标范围 为空时，不处理
        if (IDUtils.isNotNull(targetModelId)) {
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
            BizModelBean targetModel = epbsModelCache.getBizModelById(targetModelId);

            // When the target model id or model does not resolve, the existing rows are neither
            // cleared nor rebuilt, but locking still runs.
            if (targetModel != null) {
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("target_storageentity");
                // The old rows are mapped by field id before the entry is cleared, so user
                // settings for fields that remain can be copied onto the rebuilt rows. Duplicate
                // target_dimfieldid values make toMap throw IllegalStateException.
                Map<Long, DynamicObject> fieldIdMap = entryEntity.stream().collect(Collectors.toMap(d -> d.getLong("target_dimfieldid"), Function.identity()));
                entryEntity.clear();
                // In this branch rows are keyed by dimension id, so dimfieldid and dimensionid
                // hold the same value. The ids from target_field are compared against dimension
                // ids here, and against field ids in the relation branch.
                if (targetModel.isMultiAndNotExtModel()) {
                    Collection<DimensionBean> dimBeans = targetModel.getBizModelDimCollection().stream()
                            .map(bizModelDim -> (DimensionBean) epbsModelCache.getDimensionById(bizModelDim.getDimensionId()))
                            .filter(dimBean -> dimBean != null && !expressIds.contains(dimBean.getId()))
                            .collect(Collectors.toList());

                    for (DimensionBean dimension : dimBeans) {
                        Long dimId = dimension.getId();
                        DynamicObject addNew = entryEntity.addNew();
                        addNew.set("target_dimfieldid", dimId);
                        addNew.set("target_dimensionid", dimId);
                        addNew.set("target_dimfield", dimension.getName());
                        addNew.set("target_issystem", true);
                        addNew.set("target_datatype", BizModelErDataTypeEnum.STRING.getCode());
                        //填充其他字段
                        fillTargetStorageEntityValue(fieldIdMap, dimId, addNew);
                    }
                } else if (targetModel.isRelationModelOrExtMultiModel()) {

                    Collection<BizModelFieldBean> fields = targetModel.getBizModelDimCollection().stream()
                            .map(bizModelDim -> (BizModelFieldBean) bizModelDim)
                            .filter(relationFieldBean -> relationFieldBean != null
                                    && !expressIds.contains(relationFieldBean.getId()))
                            .collect(Collectors.toList());

                    if (targetModel.isExtMultiModel()) {
                        for (BizModelFieldBean field : fields) {
                            //指标需要输入时才能使用
                            if (field.isMetric() && !field.getMustInput()) {
                                continue;
                            }
                            DynamicObject addNew = entryEntity.addNew();
                            Long fieldId = field.getId();
                            addNew.set("target_dimfieldid", fieldId);
                            addNew.set("target_dimensionid", field.getDimensionId());
                            addNew.set("target_dimfield", field.getName());
                            addNew.set("target_datatype", field.getDataType().getCode());
                            addNew.set("target_issystem", true);
                            //填充其他字段
                            fillTargetStorageEntityValue(fieldIdMap, fieldId, addNew);
                        }
                    } else {
                        // With an empty uniquecheck, no rows are built for a relation model at
                        // all, not even for must-input fields.
                        String uniquecheck = targetModel.getUniquecheck();
                        if (StringUtils.isNotEmpty(uniquecheck)) {

                            // uniquecheck is a comma-separated list of field ids. For example,
                            // "101, 102," gives {101, 102}. Blank items are dropped, and a
                            // non-numeric item makes parseLong throw NumberFormatException.
                            Set<Long> unikeySet = Arrays.stream(uniquecheck.split(","))
                                    .map(String::trim)
                                    .filter(s -> !s.isEmpty())
                                    .mapToLong(Long::parseLong)
                                    .boxed()
                                    .collect(Collectors.toSet());
                            for (BizModelFieldBean field : fields) {
                                Long fieldId = field.getId();
                                if (unikeySet.contains(fieldId) || field.getMustInput()) {
                                    DynamicObject addNew = entryEntity.addNew();
                                    addNew.set("target_dimfieldid", field.getId());
                                    addNew.set("target_dimensionid", field.getDimensionId());
                                    addNew.set("target_dimfield", field.getName());
                                    addNew.set("target_datatype", field.getDataType().getCode());
                                    addNew.set("target_issystem", true);
                                    //填充其他字段
                                    fillTargetStorageEntityValue(fieldIdMap, fieldId, addNew);
                                }
                            }
                        }

                    }
                }
                this.getView().updateView("target_storageentity");
            }
        }
        //锁定字段维度
        lockTargetStorageEntity();

    }

    /**
     * Values are copied only when a row with the same id existed before the rebuild. New fields
     * start with empty settings.
     */
    private static void fillTargetStorageEntityValue(Map<Long, DynamicObject> fieldIdMap, Long id, DynamicObject addNew) {
        DynamicObject dynamicObject = fieldIdMap.get(id);

        if (dynamicObject != null) {
            addNew.set("target_source", dynamicObject.getString("target_source"));
            addNew.set("target_importsettingid", dynamicObject.get("target_importsettingid"));
            //添加成员值隐藏字段
            addNew.set("target_membervalue", dynamicObject.getString("target_membervalue"));
            addNew.set(getHiddenControlKey("target_membervalue"), dynamicObject.getString(getHiddenControlKey("target_membervalue")));
            addNew.set("target_nohitsource", dynamicObject.getString("target_nohitsource"));
            addNew.set("target_nohitsource_value", dynamicObject.getString("target_nohitsource_value"));
        }
    }

    //锁定字段
    private void lockTargetStorageEntity() {
        DynamicObjectCollection targetStorageEntity = this.getModel().getEntryEntity("target_storageentity");
        if (CollectionUtils.isEmpty(targetStorageEntity)) {
            return;
        }
        int rowIndex = 0;
        for (DynamicObject dynamicObject : targetStorageEntity) {
            // Only system-generated rows have their field name locked. Rows without
            // target_issystem stay editable.
            if (dynamicObject.getBoolean("target_issystem")) {
                this.getView().setEnable(false, rowIndex, new String[]{"target_dimfield"});
                this.getView().updateView("target_dimfield", rowIndex);
            }
            rowIndex++;
        }

    }

    private void setFields(String callbackKey, Object returnData) {
        String memberKey;
        String entityName;
        String dimFieldId;

        Long bizModelId;

        if ("callback_origin_field_select".equals(callbackKey)) {
            memberKey = "origin_range";
            entityName = "origin_rangeentity";
            dimFieldId = "origin_dimfieldid";

            // The biz model id is read before the null check, but it is only used when data was
            // returned.
            bizModelId = getF7ControlId("origin_model");
        } else {
            memberKey = "factor_condrange";
            entityName = "factor_dimfieldentity";
            dimFieldId = "factor_dimfieldid";
            //分摊系数按照上面的标记获取 vs  目标，源跟随分摊规则选择的范围
            bizModelId = getFactorScopeBizModelId();
        }
        // Null return data leaves the control unchanged. Data that is not a JSONObject is ignored
        // as well.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof JSONObject) {
            Integer entitySelectRowIndex = getSelectRowIndex(entityName);

            Long fieldId = LongUtil.toLong(this.getModel().getValue(dimFieldId, entitySelectRowIndex));


            IBizModelDim selectField = getSelectField(bizModelId, fieldId);
            // The final flag tells the helper whether the selection is for the share factor
            // dimension entry.
            Pair<String, String> fieldPair = ShareRuleHelper.getFieldPair((JSONObject) returnData, selectField, "factor_dimfieldentity".equals(entityName));
            String showValue = fieldPair.p1;
            String dataStr = fieldPair.p2;

            setControlValue(memberKey, showValue, dataStr, entitySelectRowIndex);
        }
    }

    private DynamicObject findCardLogicByNumber(String logicNumber) {
        //本身逻辑被选中时，需要更新entryRow里面内容
        String pageLogicNumber = (String) this.getModel().getValue("logicnumber");
        if (pageLogicNumber.equals(logicNumber)) {
            // The page data is written back to the card row first, so a lookup of the current
            // logic returns its unsaved edits.
            pageData2Card(getSelectRowIndex("entryentity"));
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }
        // Duplicate cardlogicnumber values make toMap throw. An unmatched number returns null.
        Map<String, DynamicObject> logicNumberMap = entryEntity.stream()
                .collect(Collectors.toMap(d -> d.getString("cardlogicnumber"),
                        Function.identity()));
        return logicNumberMap.get(logicNumber);
    }

    private void lockOrUnLocKOrigin() {
        Long originModelId = getF7ControlId("origin_model");
        setModelField(originModelId, "origin_field", null, false);

        Long targetModelId = getF7ControlId("target_model");
        setModelField(targetModelId, "target_field", null, false);


    }

    private void setModify(boolean isModify) {
        // While initial data is loading, neither the modify flag nor the status is touched.
        if (Boolean.parseBoolean(getPageCache().get("cache_isinitdata"))) {
            return;
        }
        getPageCache().put("shareRuleIsModify", String.valueOf(isModify));
        // Passing false only clears the flag. The commit status is changed only when content
        // becomes modified.
        if (isModify) {
            setStatus(RuleStatusEnum.RuleLogicStatusEnum.EditUnSave);
        }
    }

    private void setStatus(RuleStatusEnum.RuleLogicStatusEnum status) {
        this.getModel().beginInit();
        this.getModel().setValue("rulescommitstatus", status.getValue());
        this.getModel().endInit();
        // The value is set inside an init block, so the status control is refreshed explicitly
        // afterwards.
        this.getView().updateView("rulescommitstatus");
    }

    private boolean isModify() {
        String flagStr = getPageCache().get("shareRuleIsModify");
        // A missing or blank flag counts as not modified.
        if (StringUtils.isNotBlank(flagStr)) {
            return Boolean.parseBoolean(flagStr);
        }
        return false;
    }

    private void switchRuleStatus(RuleStatusEnum status) {

        // Status changes are refused while there are unsaved edits, so the stored status never
        // runs ahead of saved content.
        if (isModify()) {
            this.getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "ShareRulePlugin_25",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }
        Object ruleId = this.getModel().getValue("ruleid");
        // The status is persisted first, then mirrored into the page field.
        RuleSaveHelper.updateRuleStatus(LongUtil.toLong(ruleId), status.getStatus());
        this.getModel().beginInit();
        this.getModel().setValue("rulestatus", status.getStatus());
        this.getModel().endInit();
        this.getView().updateView("rulestatus");
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ShareRulePlugin_81",
                "epm-emr-formplugin", new Object[0]));
    }
}
