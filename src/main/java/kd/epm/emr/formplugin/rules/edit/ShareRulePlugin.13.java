package kd.epm.emr.formplugin.rules.edit;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.emr.business.enums.ShareFactorAllZeroValueHandleMethodEnum;
import kd.epm.emr.business.enums.ShareFactorNegativeValueHandleMethodEnum;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.business.rules.sharerule.dto.ShareRuleDto;
import kd.epm.emr.business.rules.sharerule.dto.ShareRuleLogicDto;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetCondtionExpressPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {
    /**
     * Writes the page data of the selected line back to its card row.
     */
    private void beforeSave() {
        String oldIdxStr = (String) this.getPageCache().get("pageCacheRowIdx");
        // When no row index is cached, the first row is used.
        int rowIndex = oldIdxStr == null ? 0 : Integer.parseInt(oldIdxStr);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        getModel().beginInit();
        // The bounds check stops a stale cached index from writing past the end of the grid.
        if (dataEntitys != null && dataEntitys.length > rowIndex) {
            pageData2Card(rowIndex);
        }
    }

    /**
     * Verifies that the rule data meets the save requirements.
     * @return
     */
    private boolean checkSave() {
       if (StringUtils.isBlank((CharSequence)this.getModelValue("rulenumber"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则编码不能为空。", "ShareRulePlugin_82", "epm-emr-formplugin", new Object[0]));
            return false;
        }else
        if (StringUtils.isBlank((CharSequence)this.getModelValue("rulename"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则名称不能为空。", "ShareRulePlugin_83", "epm-emr-formplugin", new Object[0]));
            return false;
        }else
        if(IDUtils.isNull(LongUtil.toLong(this.getModelValue("model_id")))){
            this.getView().showErrorNotification(ResManager.loadKDString("体系不能为空。", "ShareRulePlugin_84", "epm-emr-formplugin", new Object[0]));
            return false;
        }else
        if(IDUtils.isNull(LongUtil.toLong(this.getModelValue("domain_id")))){
            this.getView().showErrorNotification(ResManager.loadKDString("业务模型不能为空。", "ShareRulePlugin_85", "epm-emr-formplugin", new Object[0]));
            return false;
        } else if (StringUtils.isBlank((CharSequence)this.getModelValue("rulecategory"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则分类不能为空。", "ShareRulePlugin_86", "epm-emr-formplugin", new Object[0]));
            return false;
        }else
            if (CollectionUtils.isEmpty(getModel().getEntryEntity("entryentity"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("逻辑列表不能为空。", "ShareRulePlugin_87", "epm-emr-formplugin", new Object[0]));
                return false;
            }
            // Once every header field is filled in, the result depends only on the logic parameter
            // check.
            return this.checkLogicParams();

    }


    /**
     * Builds and validates the rule, then saves it.
     * @param isCommit
     * @return
     */
    private RuleBean getRule(boolean isCommit) {
        String id = (String) getModelValue("ruleid");
        ShareRuleDto dto = new ShareRuleDto();
        // A blank rule id leaves the dto id unset, so the rule is saved as a new one.
        if (!Strings.isNullOrEmpty(id)) {
            dto.setId(id);
        }
        dto.setModelId(Long.toString(this.getModelId()));
        dto.setDomainId(Long.toString(this.getDomainId()));
        dto.setName((String) this.getModelValue("rulename"));
        dto.setNumber((String) this.getModelValue("rulenumber"));
        dto.setDescription((String) this.getModelValue("ruledesc"));
        dto.setSourceType((String) this.getModelValue("rulesource"));
        dto.setStatus((String)this.getModelValue("rulestatus"));
        dto.setCategoryId(this.getPageCache().get("categoryId"));
        dto.setSequence(NumberUtil.toInt(this.getPageCache().get("sequence")));
        dto.setCommit(isCommit);

        DynamicObjectCollection templates = (DynamicObjectCollection) this.getModel().getValue("templates");
        List<ShareRuleDto.TemplateDto> templateDtos = new ArrayList<>();
        templates.forEach(template -> {
            ShareRuleDto.TemplateDto templateDto = new ShareRuleDto.TemplateDto();
            templateDto.setTemplateId(template.getDynamicObject("fbasedataid").getLong("id"));
            templateDto.setTemplateGroupId(template.getDynamicObject("fbasedataid").getLong("group"));
            templateDtos.add(templateDto);
        });
        dto.setTemplates(templateDtos);

        List<ShareRulePageVo> shareRulePageVOList = this.getShareRulePageVoList();
        List<ShareRuleLogicDto> logicDtos = new ArrayList<>(shareRulePageVOList.size());
        for (ShareRulePageVo shareRulePageVo : shareRulePageVOList) {
            ShareRuleLogicDto logicDto = new ShareRuleLogicDto();
            logicDto.setLogicId(shareRulePageVo.getLogicId());
            logicDto.setLogicCode(shareRulePageVo.getLogicNumber());
            logicDto.setLogicName(shareRulePageVo.getLogicName());
            logicDto.setComment(shareRulePageVo.getLogicDesc());
            logicDto.setPageVo(shareRulePageVo);
            logicDtos.add(logicDto);
        }
        dto.setLogics(logicDtos);

        // 规则,数据整体校验
        String error = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.checkRuleDto(dto);
        if (StringUtils.isNotEmpty(error)) {
            throw new KDBizException(error);
        }

        Long modelId = LongUtil.toLong(dto.getModelId());
        int logicIndex = 0;
        // logicIndex also counts logics whose pageVo is null, so the message gives the 1-based
        // position in the full list. If the third logic fails, the message reads "第3条".
        for (ShareRuleLogicDto shareRuleLogicDto : dto.getLogics()) {
            // 复校验逻辑详细参数
            ShareRulePageVo pageVo = shareRuleLogicDto.getPageVo();
            // A logic without page data skips the detailed check but still advances the counter.
            if (pageVo != null) {
                String logicErrMsg = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.checkLogicPageVo(pageVo, modelId);
                if (logicErrMsg != null) {
                    throw new KDBizException(ResManager.loadKDString("第%1$s条规则逻辑校验失败：%2$s", "ShareRulePlugin_88", "epm-emr-formplugin", new Object[]{logicIndex + 1, logicErrMsg}));
                }
            }
            logicIndex++;
        }

        // 保存
        RuleBean rule = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.toRuleBean(dto);
        String ruleId = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.saveRule(dto);
        rule.setId(ruleId);

        return rule;
    }

    private void afterSave(RuleBean rule) {
        // Only a new rule gets its id and sequence written back. isEdit must be read before ruleid
        // is set here, or the branch would never run.
        if (!isEdit()) {
            this.getModel().setValue("ruleid", rule.getId());
            this.getPageCache().put("sequence", String.valueOf(rule.getSequence()));
        }

        List<RuleLogic> logics = rule.getLogics();
        if (CollectionUtils.isNotEmpty(logics)) {
            // Logic ids are written back by position, so the returned logics must be in the same
            // order as the card entry rows.
            int rowIndex = 0;
            for (RuleLogic logic : logics) {
                this.getModel().setValue("cardlogicid", logic.getId(), rowIndex++);
            }
        }
        if (this.isModify()) {
            Long ruleId = LongUtil.toLong(getModel().getValue("ruleid"));
            // The rule id maps to the save time in milliseconds and expires after 12 * 60 * 60 =
            // 43200 seconds, which is twelve hours.
            AppCacheServiceHelper.put(String.valueOf(ruleId), System.currentTimeMillis(), 12 * 60 * 60);
        }
        // The modified flag is cleared only after ids and the cache entry are written.
        this.setModify(false);

        this.writeLog((IOperationTypeInfo) OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(rule.getNumber()));
    }

    private boolean isEdit() {
        Object ruleId = this.getModel().getValue("ruleid");
        // A null value, an empty one and a whitespace-only one all mean the rule has not been
        // saved yet.
        return ruleId != null && !StringUtils.isBlank(ruleId.toString());
    }

    private void setModelField(Long modelId, String field, Integer rowIndex) {
        // Defaults to modify = true, so the money column is also reset.
        setModelField(modelId, field, rowIndex, true);
    }

    private void setModelField(Long modelId, String field, Integer rowIndex, boolean modify) {
        if(IDUtils.isNotNull(modelId)){
            boolean isMultl=getModelCache().getBizModelById(modelId).isMultiAndNotExtModel();
            // A multi, non-extension model sets the money column to "0" on every change call. In
            // either case the field is disabled for such models and enabled otherwise.
            if (isMultl && modify) {
                setControlValue(field, FacTabFieldDefEnum.FIELD_MONEY.getField(), "0", rowIndex);
            }
            // A null rowIndex toggles the field for the whole control. Otherwise only that entry
            // row is toggled.
            if (rowIndex != null) {
                getView().setEnable(Boolean.valueOf(!isMultl), rowIndex, new String[]{field});
            } else {
                getView().setEnable(Boolean.valueOf(!isMultl), new String[]{field});
            }
        }
    }

    // region 获取相同字段的行
    /**
     * 比较字段
     * @param fieldStr     字段id集合
     * @param entityName      实体编号
     * @param fielIdKey    字段id编号
     * @param valueKeys    哪一列取值
     * @return model1: 有相同的维度的行索引集合 model2: 其中已有取值、需要提示的行索引集合
     */
    private Pair<List<Integer>, List<Integer>> getEqualRows(String fieldStr, final String entityName, final String fielIdKey, final String[] valueKeys) {
        List<Integer> equalFieldIds = new ArrayList<>(16);//相同字段的行号集合(行号从0开始)
        List<Integer> needTipFieldIds = new ArrayList<>(16);//需要清空维值成员的集合(索引号从0开始)
        // fieldStr is a JSON array of field ids. A null or empty list matches no rows, and
        // duplicate ids collapse in the set.
        List<Long> filedIdList = JSONUtils.parseArray(fieldStr, Long.class);
        Set<Long> fieldIdSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(filedIdList)) {
            fieldIdSet.addAll(filedIdList);
        }
        int rowIndex = 0;
        DynamicObjectCollection entity = this.getModel().getEntryEntity(entityName);
        if (CollectionUtils.isNotEmpty(entity)) {
            // rowIndex counts every row, matched or not, so the returned indexes are positions in
            // the entry.
            for (DynamicObject dynamicObject : entity) {
                if (fieldIdSet.contains(dynamicObject.getLong(fielIdKey))) {
                    equalFieldIds.add(rowIndex);
                    for (String valueKey : valueKeys) {
                        if (StringUtils.isNotEmpty(dynamicObject.getString(valueKey))) {
                            needTipFieldIds.add(rowIndex);
                            // A row is listed at most once even when several value columns are
                            // filled.
                            break;
                        }
                    }
                }
                rowIndex++;
            }
        }
        return new Pair<>(equalFieldIds, needTipFieldIds);
    }
    // endregion

    /**
     * 获取业务模型维度的数据类型。
     * @param bizModelDim
     * @return
     */
    private BizModelErDataTypeEnum getBizModelDimDataType(IBizModelDim bizModelDim) {
        try {
            // Any failure reading the data type falls back to STRING.
            return bizModelDim.getDataType();
        } catch (Exception e) {
            return BizModelErDataTypeEnum.STRING;
        }
    }

    /**
     * 将自定义数值转为BigDecimal，为0或无法转换时返回null
     * @param customerNumber
     * @return
     */
    private BigDecimal convertCustomerNumber(String customerNumber) {
        try {
            BigDecimal bigDecimal = new BigDecimal(customerNumber);
            // compareTo ignores scale, so "0", "0.00" and "-0" all give null, while "-1.5" gives
            // -1.5.
            if (bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                return bigDecimal;
            }
            return null;
        } catch (Exception e) {
            // Any parse failure gives null, including a null argument or text like "abc". Callers
            // cannot tell zero apart from invalid input.
            return null;
        }
    }

    /**
     * 获取分摊因子维度分组的字段Id集合
     * @return
     */
    private List<Long> getFactorIsGroupDimFieldId() {
        List<Long> factorIsGroupDimFieldIdList = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("factor_dimfieldentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {

                // Every row's field id is collected in row order, with no filter.
                factorIsGroupDimFieldIdList.add(dynamicObject.getLong("factor_dimfieldid"));
            }
        }
        return factorIsGroupDimFieldIdList;
    }


    /**
     * 清空分摊目标导入值
     * @param source
     */
    private void clearTargetStorageEntityImportMemberValue(String source) {
        clearTargetStorageEntityImportMemberValue(source, 0L);
    }

    /**
     * 清空分摊目标导入值
     * @param source
     * @param importSettingId
     */
    private void clearTargetStorageEntityImportMemberValue(String source, Long importSettingId) {
        // This cache flag marks the following value changes as coming from this clearing. It is
        // removed once the loop ends.
        getPageCache().put("is_autoref_operate", "true");
        // 清空已设置导入维值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("target_storageentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int rowIndex = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                // 按数据来源清空
                String targetSource = dynamicObject.getString("target_source");
                // Rows match by source and, when importSettingId is set, also by that id. The id
                // comparison unboxes importSettingId, so it only runs after IDUtils.isNull has
                // rejected it.
                if (source.equals(targetSource) && (IDUtils.isNull(importSettingId) || importSettingId == dynamicObject.getLong("target_importsettingid"))) {
                    // Member value, source and import setting are cleared together, so the row no
                    // longer points at the old source.
                    setControlValue("target_membervalue", null, (Object) null, rowIndex);
                    getModel().setValue("target_source", null, rowIndex);
                    getModel().setValue("target_importsettingid", null, rowIndex);
                }
                rowIndex++;
            }
        }
        getPageCache().remove("is_autoref_operate");
    }

    /**
     * 清空目标条件值
     * @param isOrigin
     */
    private void clearTargetConditionValue(boolean isOrigin) {
        getPageCache().put("is_autoref_operate", "true");
        // 清空分摊因子引用生成目标按条件生成参数值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("target_storageentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int rowIndex = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                // Only rows generated by condition are touched, and only when their stored
                // condition refers to the side being cleared.
                if (ShareRuleSourceEnum.CONDITION.getCode().equals(dynamicObject.getString("target_source"))
                        && isClearTargetCondition(dynamicObject.getString(getHiddenControlKey("target_membervalue")), isOrigin)) {
                    setControlValue("target_membervalue", null, (Object) null, rowIndex);
                }
                rowIndex++;
            }
        }
        getPageCache().remove("is_autoref_operate");
    }

    /**
     * 清空出处相关数据
     */
    private void clearOrigin() {
        // The isclear_params flag covers every field reset below, including the target and factor
        // clearing.
        getPageCache().put("isclear_params", "true");
        this.getModel().setValue("origin_model", null);
        this.setControlValue("origin_field", null, null, null);
        this.setControlValue("origin_logicimport", null, null, null);
        this.setControlValue("origin_reverstorage", null, null, null);
        this.setControlValue("origin_refcondition", null, null, null);
        this.getModel().setValue("origin_refmodel", null);
        this.getModel().setValue("origin_customnumber", null);
        this.getModel().deleteEntryData("origin_rangeentity");

        // 清空来源为出处的分摊目标导入值
        clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.ORIGIN.getCode());
        clearTargetConditionValue(true);
        clearFactorRefOriginDim();
        getPageCache().remove("isclear_params");
    }

    /**
     * 校验规则页面各字段值是否为空
     *
     * @return true-空
     */
    public boolean checkLoicPageIsEmpty() {
        // 逻辑名称
        if (StringUtils.isNotBlank((CharSequence) getModelValue("logicname"))) {
            return false;
        }
        // 逻辑描述
        if (StringUtils.isNotBlank((CharSequence) getModelValue("logicdesc"))) {
            return false;
        }
        // 执行条件
        if (StringUtils.isNotBlank((CharSequence) getModelValue("executecond"))) {
            return false;
        }
        // 出处模型
        Long originBizModelId = this.getF7ControlId("origin_model");
        if (IDUtils.isNotNull(originBizModelId)) {
            return false;
        }
        // 出处字段
        if (StringUtils.isNotBlank((CharSequence)getModelValue("origin_field"))) {
            return false;
        }
        // 目标模型
        Long targetBizModelId = this.getF7ControlId("target_model");
        if (IDUtils.isNotNull(targetBizModelId)) {
            return false;
        }
        // 目标字段
        if (StringUtils.isNotBlank((CharSequence)getModelValue("target_field"))) {
            return false;
        }
        // 分摊因子
        if (StringUtils.isNotBlank((CharSequence)getModelValue("factor_sharefactor"))) {
            return false;
        }
        // 是否引入分摊规则
        Boolean isImportRule = (Boolean) this.getModel().getValue("isimportrule");
        // A null value counts as not importing a rule.
        if (isImportRule != null && isImportRule) {
            return false;
        }
        return true;
    }

    /**
     * 获取指定业务模型领域下所有的维度id
     * @param modelId
     * @param domainId
     * @return
     */
    private Set<Long> getDomainDimensionIds(Long modelId,Long domainId) {
        EmrModelCache emrModelCache= EmrModelCacheHelper.get(modelId);
        return  emrModelCache.getBizModelDomainById(domainId).getDimensions();
    }

    /**
     * 获取显示范围内字段Id
     * @param bizModelBean
     * @return
     */
    private Set<Long> getDomainFieldIds(BizModelBean bizModelBean) {
        BizModelDomainBean domainBean = bizModelBean.getDomainBean();
        if (bizModelBean.isMultiAndNotExtModel()) {
            // 按领域下的维度过滤
            Set<Long> domainDimensionIds = getDomainDimensionIds(((ModelBean) bizModelBean.getModelCache().getModel()).getId(), domainBean.getId());
            return bizModelBean.getBizModelDimCollection().stream().filter((b) -> {
                return domainDimensionIds.contains(b.getDimensionId());
            }).map(IBaseBizModelDim::getId).collect(Collectors.toSet());
        } else {
            return bizModelBean.getBizModelDimCollection().stream().filter((bizModelDim) -> {
                return bizModelDim instanceof BizModelFieldBean;
            }).map((bizModelDim) -> {
                return (BizModelFieldBean) bizModelDim;
            }).filter((fieldBean) -> {
                // && binds tighter than ||. Business-dimension fields are always kept, and
                // consolidation fields only when the domain is a consolidation domain.
                return BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(fieldBean.getCreateType()) || domainBean.isConsolidation() && BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(fieldBean.getCreateType());
            }).map(BaseBean::getId).collect(Collectors.toSet());
        }
    }

    /**
     * 取特殊方式
     * @return 特殊方式描述
     */
    private String getSpecialMethodName() {
        ShareFactorNegativeValueHandleMethodEnum factorNegativeVal = ShareFactorNegativeValueHandleMethodEnum.getEnumByCode((String) this.getModel().getValue("factorvalnegative"));
        ShareFactorAllZeroValueHandleMethodEnum factorAllZeroVal = ShareFactorAllZeroValueHandleMethodEnum.getEnumByCode((String) this.getModel().getValue("factorvalallzero"));
        // The message reads "分摊因子值为负数：<negative method>;分摊因子值都为0：<all-zero method>", using the
        // display names of both handling methods.
        return ResManager.loadKDString("分摊因子值为负数：%1$s;分摊因子值都为0：%2$s","ShareRulePlugin_89","epm-emr-formplugin",new Object[]{factorNegativeVal.getName(),factorAllZeroVal.getName()});
    }

    /**
     * 分摊因子维度值自动引用出处,清空维度对应的出处维度值。
     */
    private void clearFactorRefOriginDim() {
        DynamicObjectCollection factorEntity = this.getModel().getEntryEntity("factor_dimfieldentity");
        if (CollectionUtils.isNotEmpty(factorEntity)) {
            for (int i = 0; i < factorEntity.size(); i++) {
                this.setControlValue("factor_reforigindim", null, null, i);
            }
        }

        // isclear_factor is a one-shot flag. It is removed before clearing, so the factor content
        // is reset only once per request.
        if (Boolean.parseBoolean(getPageCache().get("isclear_factor"))) {
            getPageCache().remove("isclear_factor");
            clearFactorContent();
            showFactorCorrectContent();
        }
    }

    /**
     * 重置分摊目标组
     * @param dataModel
     */
    private void resetTargetStorageEntity(IDataModel dataModel) {
        // Order matters: rows are deleted, refilled, the target field is reset and its enable
        // state recomputed, and only then does autoRef run on the new rows.
        dataModel.deleteEntryData("target_storageentity");
        if (Boolean.parseBoolean(getPageCache().get("isclear_factor"))) {
            getPageCache().remove("isclear_factor");
            // 分摊因子维度分组
            dataModel.deleteEntryData("factor_dimfieldentity");
            dataModel.setValue("factor_sharefactor", null);
        }
        fillTargetStorageEntity();
        setControlValue("target_field", null, null, null);
        // This uses the default modify = true, so for a multi model the money column of the target
        // is also reset to "0".
        setModelField(this.getF7ControlId("target_model"), "target_field", null);
        autoRef();
    }

    /**
     * 根据对象内容，判断是否需要清空
     * @param targetConditionStr
     * @param isOrigin
     * @return
     */
    private boolean isClearTargetCondition(String targetConditionStr, boolean isOrigin) {
        // An empty, unparsable or expression-free condition is always cleared.
        if (StringUtils.isEmpty(targetConditionStr)) {
            return true;
        }
        ShareRuleTargetValueVo targetValueVo = (ShareRuleTargetValueVo) JSONUtils.parse(targetConditionStr, ShareRuleTargetValueVo.class);
        if (targetValueVo == null || CollectionUtils.isEmpty(targetValueVo.getConditionExpressVoList())) {
            return true;
        }
        List<ShareRuleTargetCondtionExpressPageVo> conditionExpressVoList = targetValueVo.getConditionExpressVoList();
        // With isOrigin true, any expression holding origin values triggers clearing; otherwise
        // any expression holding factor values does. If neither matches, the condition is kept.
        for (ShareRuleTargetCondtionExpressPageVo shareRuleTargetCondtionExpressPageVo : conditionExpressVoList) {
            if (isOrigin && CollectionUtils.isNotEmpty(shareRuleTargetCondtionExpressPageVo.getOriginConditionValue())) {
                return true;
            } else if (!isOrigin && CollectionUtils.isNotEmpty(shareRuleTargetCondtionExpressPageVo.getFactorConditionValue())) {
                return true;
            }
        }
        return false;
    }

}
