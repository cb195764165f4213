package kd.epm.emr.formplugin.rules.edit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareRuleRuleProcessOrderEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.enums.ShareRuleTailProcessMethodEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorFieldPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetStoragePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * Edit-form plugin for share rules. It loads the factor and target page objects into form fields
 * and entry rows, and can reset every rule field to its defaults.
 */
public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {
	
  /**
   * Precision written back to "resultprecision" whenever the logic parameters are cleared.
   */
  private static final Integer DEFAULT_RESULTPRECISION = 15;

  /**
   * Fills the factor section from a factor page object. A null object leaves the form untouched.
   * If the chosen share factor or target model no longer exists, it shows an error, records the
   * EditUnSave status in ThreadCache and stops before the factor entry is rebuilt, so the existing
   * rows stay.
   */
  private void factorPageVo2Data(Long originBizModelId, Long targetBizModelId, ShareRuleFactorPageVo shareRuleFactorPageVO) {
    if(shareRuleFactorPageVO == null) {
      return;
    }
    IDataModel dataModel = getModel();
    String rulesCommitStatus = null;

    dataModel.setValue("factor_sharetype", shareRuleFactorPageVO.getFactorShareType());
    // The branch below uses the share type as it is held by the model after being set, not the raw
    // page value.
    String factorShareType = (String) getModel().getValue("factor_sharetype");
    boolean isFactor = ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType);
    if(isFactor) {
      Long shareFactorId = shareRuleFactorPageVO.getShareFactorId();
      if(IDUtils.isNotNull(shareFactorId)) {
        QFilter idFilter = new QFilter("id", "=", shareFactorId);
        DynamicObject factorDyn = QueryServiceHelper.queryOne("emr_sharefactor_entity", "id,type", new QFilter[]{idFilter});
        if(factorDyn == null) {// 分摊因子已删除
          getView().showErrorNotification(ResManager.loadKDString("“因子-分摊因子选择”已被删除，请重新设置有效内容。", "ShareRulePlugin_51", "epm-emr-formplugin", new Object[0]));
          rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
          ThreadCache.put("rulescommitstatus", rulesCommitStatus);
          return;
        }
        dataModel.setValue("factor_sharefactor", shareFactorId);
        String type = factorDyn.getString("type");
        dataModel.setValue("factor_type", type);
        // Only factors of the amortize type need the extra content filled in.
        if(ShareFactorTypeEnum.AMORTIZE.getCode().equals(type)) {
          fillShareFactorAmortizeContent();
        }
      }
    } else if(ShareRuleShareTypeEnum.AVERAGE.getCode().equals(factorShareType)) {
      // For average sharing, the only check is that a non-null target model id still resolves. A
      // null id passes through.
      BizModelBean targetBizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(targetBizModelId);
      if(IDUtils.isNotNull(targetBizModelId) && targetBizModelBean == null) {// 目标数据模型已删除
        getView().showErrorNotification(ResManager.loadKDString("“目标-数据模型”已被删除，请重新设置有效内容。", "ShareRulePlugin_52", "epm-emr-formplugin", new Object[0]));
        rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
        ThreadCache.put("rulescommitstatus", rulesCommitStatus);
        return;
      }
    }

    // Metric ids and dimension lookups below come from the factor-scope model derived from the
    // target, not from the target model itself.
    Long factorScopeBizModelId = getFactorScopeBizModelId(targetBizModelId);
    // Cleared before rebuilding so rows from an earlier load never remain.
    getModel().deleteEntryData("factor_dimfieldentity");
    Set<Long> metricIds = new HashSet<>(EmrRuleHelper.getBizModelMetricIds(Long.valueOf(getModelId()), factorScopeBizModelId));
    List<ShareRuleFactorFieldPageVo> shareRuleFactorFieldPageVoList = shareRuleFactorPageVO.getShareRuleFactorFieldPageVoList();
    if(CollectionUtils.isNotEmpty(shareRuleFactorFieldPageVoList)) {
      // 度量字段不作为因子维度行
      shareRuleFactorFieldPageVoList = shareRuleFactorFieldPageVoList.stream()
          .filter(s -> !metricIds.contains(s.getFieldId())).collect(Collectors.toList());
      if(!shareRuleFactorFieldPageVoList.isEmpty()) {
        getModel().batchCreateNewEntryRow("factor_dimfieldentity", shareRuleFactorFieldPageVoList.size());
        int rowNum = 0;
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
        BizModelBean bizModel = epbsModelCache.getBizModelById(factorScopeBizModelId);
        BizModelBean originBizModel = epbsModelCache.getBizModelById(originBizModelId);
        for(ShareRuleFactorFieldPageVo shareRuleFactorFieldPageVo : shareRuleFactorFieldPageVoList) {
          Long fieldId = shareRuleFactorFieldPageVo.getFieldId();
          Long originDimfieldId = shareRuleFactorFieldPageVo.getOriginDimFieldId();
          // Field ids must be non-null here, because they are unboxed with longValue().
          IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldId.longValue());
          // An origin dimension is looked up only when an origin field id is present. Otherwise no
          // name is shown for it.
          IBizModelDim originBizModelDim = IDUtils.isNull(originDimfieldId) ? null : originBizModel.getBizModelDim(originDimfieldId.longValue());
          dataModel.setValue("factor_dimfieldid", fieldId, rowNum);
          dataModel.setValue(getHiddenControlKey("factor_reforigindim"), originDimfieldId, rowNum);
          if(null != bizModelDim) {
            dataModel.setValue("factor_dimensionid", bizModelDim.getDimensionId(), rowNum);
            dataModel.setValue("factor_dimfield", bizModelDim.getNameString(), rowNum);
            dataModel.setValue("factor_datatype", getBizModelDimDataType(bizModelDim).getCode(), rowNum);
          }
          if(null != originBizModelDim) {
            dataModel.setValue("factor_reforigindim", originBizModelDim.getNameString(), rowNum);
          }
          dataModel.setValue("factor_groupaccord",
              Boolean.valueOf(shareRuleFactorFieldPageVo.getGroupAccord().booleanValue() && IDUtils.isNotNull(originDimfieldId)), rowNum);
          ShareFactorScopeDim condRangeValue = shareRuleFactorFieldPageVo.getCondRangeValue();
          setControlValue("factor_condrange",
              EmrRuleHelper.getScopeDimShowName(Long.valueOf(getModelId()), factorScopeBizModelId, condRangeValue, false),
              JSONUtils.toString(condRangeValue), rowNum);
          rowNum++;
        }
      }
    }

    // The status is written only when a check above recorded one.
    if (rulesCommitStatus != null){
      ThreadCache.put("rulescommitstatus", rulesCommitStatus);
    }
  }
  
  /**
   * Fills the target section from a target page object. If the target model id no longer resolves,
   * nothing is changed except for the error notice and the EditUnSave status.
   */
  private void targetPageVo2Data(ShareRuleTargetPageVo shareRuleTargetPageVO) {
    if(shareRuleTargetPageVO == null) {
      return;
    }
    IDataModel dataModel = getModel();
    String rulesCommitStatus = null;
    
    Long targetBizModelId = shareRuleTargetPageVO.getBizModelId();
    long modelId = getModelId();
    Map<Long, BizModelBean> bizModelMap = EpbsModelCacheHelper.get(modelId).getBizModelMap();
    BizModelBean targetBizModelBean = bizModelMap.get(targetBizModelId);
    
    if(IDUtils.isNotNull(targetBizModelId) && targetBizModelBean == null) {// 目标数据模型已删除
      getView().showErrorNotification(ResManager.loadKDString("“目标-数据模型”已被删除，请重新设置有效内容。", "ShareRulePlugin_52", "epm-emr-formplugin", new Object[0]));
      rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
    } else {
      getModel().deleteEntryData("target_storageentity");
      getModel().setValue("target_model", targetBizModelId);
      List<Long> fieldIdList = shareRuleTargetPageVO.getFieldIdList();
      String metricNameString;
      
      metricNameString = EmrRuleHelper.getMetricName(modelId, targetBizModelId, fieldIdList);
      boolean isMultl = targetBizModelBean.isMultiAndNotExtModel();
      // Multi-models that are not extension models show the money field name instead of metric
      // names. The stored value is always the JSON list of field ids.
      setControlValue("target_field", isMultl ? FacTabFieldDefEnum.FIELD_MONEY.getField() : metricNameString, JSONUtils.toString(fieldIdList), null);
      
      List<ShareRuleTargetStoragePageVo> shareRuleTargetStoragePageVoList = shareRuleTargetPageVO.getShareRuleStoragePageVoList();
      if(CollectionUtils.isNotEmpty(shareRuleTargetStoragePageVoList)) {
        getModel().batchCreateNewEntryRow("target_storageentity", shareRuleTargetStoragePageVoList.size());
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModel = epbsModelCache.getBizModelById(targetBizModelId);
        int rowNum = 0;
        Long fieldId;
        IBizModelDim bizModelDim;
        for(ShareRuleTargetStoragePageVo shareRuleTargetStoragePageVo : shareRuleTargetStoragePageVoList) {
          fieldId = shareRuleTargetStoragePageVo.getFieldId();
          bizModelDim = bizModel.getBizModelDim(fieldId);
          dataModel.setValue("target_dimfieldid", fieldId, rowNum);
          if(null != bizModelDim) {
            dataModel.setValue("target_dimensionid", bizModelDim.getDimensionId(), rowNum);
            dataModel.setValue("target_dimfield", bizModelDim.getNameString(), rowNum);
            dataModel.setValue("target_datatype", getBizModelDimDataType(bizModelDim).getCode(), rowNum);
          }
          dataModel.setValue("target_issystem", shareRuleTargetStoragePageVo.getSystem(), rowNum);
          ShareRuleTargetValueVo memberValueValue = shareRuleTargetStoragePageVo.getMemberValueValue();
          if (memberValueValue != null) {
        	  getModel().setValue("target_source", memberValueValue.getSource(), rowNum);
        	  getModel().setValue("target_importsettingid", memberValueValue.getImportSettingId(), rowNum);
          }
          // Written even when the member value is null, so the control always shows this row's
          // current value.
          setControlValue("target_membervalue", 
        		  ShareRuleHelper.getTargetValueShowValue(modelId, targetBizModelId, memberValueValue), JSONUtils.toString(memberValueValue), rowNum);
          
          rowNum++;
        }
      }
      
      String keepNoHitSourceData = shareRuleTargetPageVO.getKeepNoHitSourceData();
      // Only the exact string "1" turns keeping on. A null or any other value means false.
      boolean keepNoHitSource = "1".equals(keepNoHitSourceData);
      dataModel.setValue("keepnohitsource", keepNoHitSource);
      
      List<ShareRuleTargetStoragePageVo> noHitFactorStoragePageVoList = shareRuleTargetPageVO.getNoHitFactorStoragePageVoList();
      // No-hit values are applied only when keeping is on and both lists have entries. Each one
      // goes onto the target row with the same field id.
      if(keepNoHitSource && CollectionUtils.isNotEmpty(noHitFactorStoragePageVoList) && CollectionUtils.isNotEmpty(shareRuleTargetStoragePageVoList)) {
        DynamicObjectCollection targetEntity = getModel().getEntryEntity("target_storageentity");
        for (ShareRuleTargetStoragePageVo noHitVo : noHitFactorStoragePageVoList) {
          Long noHitFieldId = noHitVo.getFieldId();
          for (int i = 0; i < targetEntity.size(); i++) {
            DynamicObject rowObj = (DynamicObject) targetEntity.get(i);
            if (noHitFieldId != null && noHitFieldId.equals(rowObj.getLong("target_dimfieldid"))) {
              ShareRuleTargetValueVo noHitMemberValue = noHitVo.getMemberValueValue();
              String showValue = null;
              if (noHitMemberValue != null) {
                	  showValue = ShareRuleHelper.getTargetValueShowValue(
                    		  modelId, targetBizModelId, noHitMemberValue);
                  }
              dataModel.setValue("target_nohitsource", showValue, i);
              dataModel.setValue("target_nohitsource_value", (noHitMemberValue != null ? JSONUtils.toString(noHitMemberValue) : null), i);
              // Only the first matching row is filled. A no-hit entry with no matching row is
              // ignored.
              break;
            }
          }
        }
      }
    }

    if (rulesCommitStatus != null){
      ThreadCache.put("rulescommitstatus", rulesCommitStatus);
    }
  }
  

  private void clearLogicParams(){
    // This flag exists only while the fields below are being reset. It is removed at the end of
    // the method.
    getPageCache().put("isclear_params", "true");
    
    getModel().setValue("logicnumber", null);
    getModel().setValue("logicname", null);
    getModel().setValue("logicdesc", null);

    setControlValue("executecond", null,  null,null);

    getModel().setValue("origin_model", null);
    setControlValue("origin_field", null, null, null);
    setControlValue("origin_logicimport", null,null, null);
    setControlValue("origin_reverstorage", null,null, null);
    setControlValue("origin_refcondition",null, null,null);
    getModel().setValue("origin_refmodel", null);
    getModel().setValue("origin_customnumber", null);
    getModel().deleteEntryData("origin_rangeentity");

    getModel().deleteEntryData("factor_dimfieldentity");
    // After clearing, the share type falls back to share-factor sharing rather than being left
    // empty.
    getModel().setValue("factor_sharetype", ShareRuleShareTypeEnum.SHARE_FACTOR.getCode());
    getModel().setValue("factor_sharefactor", null);
    getModel().setValue("origin_customnumber", null);

    getModel().deleteEntryData("target_storageentity");
    getModel().setValue("target_model", null);
    setControlValue("target_field", null, null,null);
    getModel().setValue("keepnohitsource", Boolean.valueOf(false));


    getModel().setValue("resultprecision", DEFAULT_RESULTPRECISION);
    getModel().setValue("tailprocessmethod", ShareRuleTailProcessMethodEnum.NOT_HANDLE.getCode());
    getModel().setValue("isimportrule", false);
    getModel().setValue("importrule", null);
    getModel().setValue("importruleexecute", ShareRuleRuleProcessOrderEnum.BEFORE_LOGIC.getCode());

    // Per-page cache entries are dropped so that no row-click or field state survives the reset.
    getPageCache().remove("isignore_rowclick_checkparams");
    getPageCache().remove("isclear_params");
    getPageCache().remove("cache_fieldid");
    
    // Called last, after every reset above, so the cleared form is not left marked as modified.
    setModify(false);
  }
}
