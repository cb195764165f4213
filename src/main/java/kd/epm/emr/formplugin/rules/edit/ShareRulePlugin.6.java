package kd.epm.emr.formplugin.rules.edit;

import com.google.common.collect.Lists;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;

public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener{

    /**
     * 填充分摊因子相关信息内容
     */
    public void fillFactorContent() {
        // Any type other than AMORTIZE, including null, fills the dimension-field entry.
        String factorShareType = (String) getModel().getValue("factor_type");
        if (ShareFactorTypeEnum.AMORTIZE.getCode().equals(factorShareType)) {
            fillShareFactorAmortizeContent();
        } else {
            shareFactorFillFactorDimFiledEntity();
        }
    }

    /**
     * 填充因子对原模型的引用取数维度
     */
    private void fillFactorRefOriginDim(Integer factorSelectRowIndex) {
        // The method does nothing when the origin model, the factor scope model or the factor's
        // dimension field cannot be resolved.
        long factorDimFieldId = LongUtil.toLong(getModel().getValue("factor_dimfieldid", factorSelectRowIndex));
        Long originModelId = getF7ControlId("origin_model");
        Long factorScopeBizModelId = getFactorScopeBizModelId();
        BizModelBean bizModelBean = IDUtils.isNotNull(originModelId) ?
                EmrModelCacheHelper.get(getModelId()).getBizModelById(originModelId) : null;
        BizModelBean factorBizModelBean = IDUtils.isNotNull(factorScopeBizModelId) ?
                EmrModelCacheHelper.get(getModelId()).getBizModelById(factorScopeBizModelId) : null;
        if (bizModelBean == null || factorBizModelBean == null) {
            return;
        }

        IBizModelDim factorBizModelDim = factorBizModelBean.getBizModelDim(factorDimFieldId);
        if (factorBizModelDim == null) {
            return;
        }
        // A field bound to a dimension is matched only against origin fields of that same
        // dimension. Otherwise all origin fields are searched.
        boolean isDim = IDUtils.isNotNull(factorBizModelDim.getDimensionId());
        Collection<IBizModelDim> originBizModelDimCollection = isDim ?
                bizModelBean.getBizModelDimCollection(factorBizModelDim.getDimensionId()) :
                bizModelBean.getBizModelDimCollection();
        //同一个维度名称只取第一个
        if (CollectionUtils.isNotEmpty(originBizModelDimCollection)) {
            // Fields are matched by number, and only the first match is used.
            originBizModelDimCollection.stream()
                    .filter(b -> b.getNumber().equals(factorBizModelDim.getNumber()))
                    .findFirst().ifPresent(originBizModelDim -> {
                        DynamicObjectCollection entryEntity = getModel().getEntryEntity("factor_dimfieldentity");
                        if (CollectionUtils.isNotEmpty(entryEntity)) {
                            Set<Long> selectedIds = entryEntity.stream()
                                    .map(b -> LongUtil.toLong(b.getString(getHiddenControlKey("factor_reforigindim"))))
                                    .collect(Collectors.toSet());
                            //已存在的不处理。
                            if (selectedIds.contains(originBizModelDim.getId())) {
                                return;
                            }
                        }
                        // The display name and the hidden id are written together so that the
                        // duplicate check above sees this row.
                        getModel().setValue("factor_reforigindim", originBizModelDim.getNameString(), factorSelectRowIndex);
                        getModel().setValue(getHiddenControlKey("factor_reforigindim"), originBizModelDim.getId(), factorSelectRowIndex);
                    });
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        IDataModel dataModel = getModel();
        switch (event.getCallBackId()) {
            case "change_originmodel": {
                // On cancel, the previous model id carried in the event is restored between
                // beginInit and endInit, so the restore is not handled as a new user change.
                // updateView then pushes the value to the control.
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("origin_model", LongUtil.toLong(event.getCustomVaule()));
                    dataModel.endInit();
                    this.getView().updateView("origin_model");
                    return;
                }
                // Confirming a new origin model drops everything derived from the old one,
                // including ranges, fields, references, imported target members, target conditions
                // and factor references.
                dataModel.deleteEntryData("origin_rangeentity");
                setControlValue("origin_field", null, null, null);
                setControlValue("origin_reverstorage", null, null, null);
                setModelField(getF7ControlId("origin_model"), "origin_field", null);
                this.getModel().setValue("origin_refcondition", null);
                this.getModel().setValue("origin_refmodel", null);
                clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.ORIGIN.getCode());
                clearTargetConditionValue(true);

                clearFactorRefOriginDim();
                lockOrUnLockFactorEntity();
                break;
            }
            case "change_origin_field": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("origin_field", event.getCustomVaule());
                    // The hidden field id kept in "cache_fieldid" is restored together with the
                    // display text, so the two stay in step. On confirm the cache entry is dropped
                    // instead.
                    dataModel.setValue(getHiddenControlKey("origin_field"), getPageCache().get("cache_fieldid"));
                    dataModel.endInit();
                    this.getView().updateView("origin_field");
                    return;
                }
                setControlValue("origin_reverstorage", null, null, null);
                getPageCache().remove("cache_fieldid");
                break;
            }
            case "change_origin_refmodel": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("origin_refmodel", LongUtil.toLong(event.getCustomVaule()));
                    dataModel.endInit();
                    this.getView().updateView("origin_refmodel");
                    return;
                }
                setControlValue("origin_refcondition", null, null, null);
                break;
            }
            case "change_target_field": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("target_field", event.getCustomVaule());
                    dataModel.setValue(getHiddenControlKey("target_field"), getPageCache().get("cache_fieldid"));
                    dataModel.endInit();
                    this.getView().updateView("target_field");
                    return;
                }
                // Row indexes are stored in the page cache as a JSON integer array. Deletion
                // happens only when the cache holds at least one index, and both cache keys are
                // cleared afterwards either way.
                String clearRowIndexStr = getPageCache().get("cache_clear_rowindex");
                if (StringUtils.isNotEmpty(clearRowIndexStr)) {
                    List<Integer> clearRowIndexs = JSONUtils.parseArray(clearRowIndexStr, Integer.class);
                    if (CollectionUtils.isNotEmpty(clearRowIndexs)){
                        getModel().deleteEntryRows("target_storageentity", clearRowIndexs.stream().mapToInt(Integer::intValue).toArray());
                    }
                }
                getPageCache().remove("cache_fieldid");
                getPageCache().remove("cache_clear_rowindex");
                fillTargetStorageEntity();
                break;
            }
            case "change_factor_sharefactor": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("factor_sharefactor", LongUtil.toLong(event.getCustomVaule()));
                    dataModel.endInit();
                    this.getView().updateView("factor_sharefactor");
                    // The factor type is derived again from the restored share factor's "type", or
                    // set to null when no factor is restored. This setValue runs outside init
                    // mode.
                    DynamicObject shareFactor = (DynamicObject) getModel().getValue("factor_sharefactor");
                    dataModel.setValue("factor_type", shareFactor == null ? null : shareFactor.getString("type"));
                    return;
                }
                // This flag stays set only while the dependent content is rebuilt and is removed
                // after autoRef, so code reached from these calls can tell that the share factor
                // has just changed.
                getPageCache().put("cache_is_changefactor", "true");
                fillFactorContent();
                showFactorCorrectContent();
                clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode());
                clearTargetConditionValue(false);
                autoRef();
                getPageCache().remove("cache_is_changefactor");
                break;
            }
            case "change_factortype": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("factor_sharetype", event.getCustomVaule());
                    dataModel.endInit();
                    this.getView().updateView("factor_sharetype");
                    return;
                }
                clearFactorContent();
                showFactorCorrectContent();
                clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode());
                break;
            }
            case "change_targetmodel": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("target_model", LongUtil.toLong(event.getCustomVaule()));
                    dataModel.endInit();
                    this.getView().updateView("target_model");
                    return;
                }
                resetTargetStorageEntity(dataModel);
                break;
            }
            case "refreshConfirm":
                // The refresh reloads only when the rule already has an id, but the success notice
                // is shown on every Yes, even for a rule with no id.
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    Long ruleid = LongUtil.toLong(getModelValue("ruleid"));
                    if (IDUtils.isNotNull(ruleid)) {
                        getModel().deleteEntryData("entryentity");
                        this.getPageCache().remove("pageCacheRowIdx");
                        clearLogicParams();
                        initPageData(LongUtil.toLong(getModelValue("ruleid")));
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "ShareRulePlugin_6", "epm-emr-formplugin", new Object[0]));
                }
                break;
            case "commitCallBack": {
                // Submitting happens only on Yes and when checkSave passes. The rule is then
                // saved, marked Submited, announced and logged with its number, in that order.
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes) && checkSave()) {
                    beforeSave();
                    RuleBean rule = getRule(true);
                    afterSave(rule);
                    setStatus(RuleStatusEnum.RuleLogicStatusEnum.Submited);
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ShareRulePlugin_42", "epm-emr-formplugin", new Object[0]));
                    writeLog((IOperationTypeInfo) OperationTypeEnum.SUBMIT, OperationMsgUtil.getSubmitSucWithNumber(rule.getNumber()));
                }
                break;
            }
            case "closeConfirm": {
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    getView().close();
                }
                break;
            }
            case "deletelogic":
            {
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    Integer selectRowIndex = getSelectRowIndex("entryentity");
                    getModel().deleteEntryRow("entryentity", selectRowIndex);
                    // After row 0 is deleted, the row now at index 0 is selected so that a card
                    // stays selected while rows remain.
                    if (selectRowIndex.equals(0) && CollectionUtils.isNotEmpty(getModel().getEntryEntity("entryentity"))) {
                        CardEntry cardEntry = getControl("entryentity");
                        if (cardEntry != null) {
                            cardEntry.selectRows(new int[]{selectRowIndex}, selectRowIndex);
                        }
                    }
                    // These flags are set after the deletion has run and tell later row-click
                    // handling that the selection change came from a deletion.
                    getPageCache().put("isignore_rowclick_checkparams", "true");
                    getPageCache().put("cache_is_deleterow", "true");
                    this.setModify(true);
                    this.setLogicSetVisible(CollectionUtils.isNotEmpty(getModel().getEntryEntity("entryentity")));
                }
                break;
            }
            case "confirm_clear_nohit":
                // Yes clears the no-hit source values on every target row. Any other answer forces
                // keepnohitsource back to true.
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    //执行清空无命中相关数据相关
                    DynamicObjectCollection targetEntity = getModel().getEntryEntity("target_storageentity");
                    if (CollectionUtils.isNotEmpty(targetEntity)) {
                        getModel().beginInit();
                        for (int i = 0; i < targetEntity.size(); i++) {
                            getModel().setValue("target_nohitsource", null, i);
                            getModel().setValue("target_nohitsource_value", null, i);
                        }
                        getModel().endInit();
                    }
                    getView().updateView("target_storageentity");
                } else {
                    getModel().beginInit();
                    getModel().setValue("keepnohitsource", true);
                    getModel().endInit();
                    getView().updateView("keepnohitsource");
                }
                // The no-hit source column is shown only when keepnohitsource is true, after
                // either branch above.
                getView().setVisible(Boolean.parseBoolean(String.valueOf(getModel().getValue("keepnohitsource"))), "target_nohitsource");
                break;
        }
    }

    /**
     * 清空分摊因子内容
     */
    private void clearFactorContent() {
        // The factor is cleared in init mode so that blanking these fields does not fire their
        // change handling, and the whole view is refreshed afterwards.
        this.getModel().beginInit();
        this.getModel().setValue("factor_sharefactor", null);
        this.getModel().deleteEntryData("amortizeratioentity");
        this.getModel().setValue("amortizemethod", null);
        this.getModel().setValue("isspecstart", false);
        this.getModel().setValue("startperiod", null);
        this.getModel().setValue("amortizenum", null);

        this.getModel().setValue("factor_type", null);
        this.getModel().deleteEntryData("factor_dimfieldentity");
        this.getModel().endInit();

        // 更新视图
        this.getView().updateView();

    }

    /**
     * 弹出选择字段表单
     */
    private void showFormSelectFields(Long bizModelId, String fieldIdStr, String title, CloseCallBack closeCallBack) {
        // This overload passes null, so no field is excluded.
        showFormSelectFields(bizModelId, fieldIdStr, title, null, closeCallBack);
    }

    /**
     * 弹出选择字段表单，排除 expressIds 中的字段
     */
    private void showFormSelectFields(Long bizModelId, String fieldIdStr, String title, Set<Long> expressIds, CloseCallBack closeCallBack) {
        // No form opens unless the business model exists and is a relation model or an extended
        // multi-model.
        BizModelBean bizModel = EpbsModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
        if (bizModel == null || !bizModel.isRelationModelOrExtMultiModel()) {
            return;
        }
        ListShowParameter param = BosListF7Utils.createListShowParameter("emr_relationmodelentity", closeCallBack);
        param.setShowTitle(true);
        // 字段多选
        ListFilterParameter listFilter = new ListFilterParameter();

        // Every dimension of such a model must be a BizModelFieldBean, or the cast throws.
        Collection<BizModelFieldBean> fields = bizModel.getBizModelDimCollection().stream()
                .map(dim -> (BizModelFieldBean) dim)
                .collect(Collectors.toList());

        // Only decimal metric fields are offered, minus those in expressIds. A null or empty
        // expressIds excludes nothing.
        Set<Long> fieldIds = fields.stream().filter(f -> f.isDecimal() && f.isMetric()).map(BaseBean::getId)
                .filter(v -> CollectionUtils.isEmpty(expressIds) || !expressIds.contains(v))
                .collect(Collectors.toSet());

        listFilter.setQFilters(Lists.newArrayList(new QFilter("id", "in", fieldIds)));
        listFilter.setOrderBy("dseq");
        param.setListFilterParameter(listFilter);
        if (StringUtils.isNotBlank(fieldIdStr)) {
            // fieldIdStr is a JSON array of field ids that are preselected in the list.
            List<Long> fieldIdList = JSONUtils.parseArray(fieldIdStr, Long.class);
            if (CollectionUtils.isNotEmpty(fieldIdList)) {
                param.setSelectedRows(fieldIdList.toArray());
            }
        }
        param.setCaption(title);
        param.setMultiSelect(true);
        getView().showForm(param);
    }

}
