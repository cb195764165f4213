package kd.epm.emr.formplugin.rules.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.business.rules.sharerule.models.ShareRefDimFieldVO;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorFieldPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginDataRangeVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetStoragePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * description: 分摊规则
 */
public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {

    /**
     * Builds the rule card from the form fields currently on screen. Scalar fields are read as
     * they are, and JSON held in hidden controls is parsed into lists. Every list-valued property
     * ends up non-null, so callers can iterate without null checks.
     */
    private ShareRulePageVo getShareRulePageVo() {
        ShareRulePageVo shareRulePageVo = new ShareRulePageVo();

        shareRulePageVo.setLogicNumber((String) getModel().getValue("logicnumber"));
        shareRulePageVo.setLogicName((String) getModel().getValue("logicname"));
        shareRulePageVo.setLogicDesc((String) getModel().getValue("logicdesc"));

        String executeCondValueStr = (String) getModel().getValue(getHiddenControlKey("executecond"));
        List<RuleScopeDim> ruleScopeDimList = JSONUtils.parseArray(executeCondValueStr, RuleScopeDim.class);
        // A blank or unparseable execute-condition JSON gives null here, which is replaced by an
        // empty list so the VO never carries a null condition list.
        shareRulePageVo.setExecuteCondValue(ruleScopeDimList == null ? new ArrayList<>(16) : ruleScopeDimList);

        ShareRuleOriginPageVo shareRuleOriginPageVo = getShareRuleOriginPageVo();
        shareRulePageVo.setShareRuleOriginPageVo(shareRuleOriginPageVo);

        ShareRuleFactorPageVo shareRuleFactorPageVo = getShareRuleFactorPageVo();
        shareRulePageVo.setShareRuleFactorPageVO(shareRuleFactorPageVo);

        ShareRuleTargetPageVo shareRuleTargetPageVo = getShareRuleTargetPageVo();
        shareRulePageVo.setShareRuleTargetPageVo(shareRuleTargetPageVo);

        shareRulePageVo.setResultPrecision((Integer) getModel().getValue("resultprecision"));
        shareRulePageVo.setTailProcessMethod((String) getModel().getValue("tailprocessmethod"));
        shareRulePageVo.setIsImportRule((Boolean) getModel().getValue("isimportrule"));
        shareRulePageVo.setImportRuleId(getF7ControlId("importrule"));
        shareRulePageVo.setImportRuleExecute((String) getModel().getValue("importruleexecute"));

        shareRulePageVo.setFactorNegativeVal((String) getModel().getValue("factorvalnegative"));
        shareRulePageVo.setFactorAllZeroVal((String) getModel().getValue("factorvalallzero"));
        shareRulePageVo.setSaveResultType((String) getModel().getValue("saveresulttype"));

        return shareRulePageVo;
    }

    /**
     * Rebuilds every saved card from the entry rows. The result is empty when there are no rows. A
     * row whose JSON parses to null is skipped rather than failing the whole list.
     */
    private List<ShareRulePageVo> getShareRulePageVoList() {
        List<ShareRulePageVo> shareRulePageVoList = new ArrayList<>(16);

        DynamicObjectCollection cardEntryEntity = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(cardEntryEntity)) {
            return shareRulePageVoList;
        }

        for (DynamicObject cardDyn : cardEntryEntity) {
            String contentJson = cardDyn.getString("cardcontentjson");
            ShareRulePageVo shareRulePageVo = JSONUtils.parse(contentJson, ShareRulePageVo.class);
            if (shareRulePageVo == null) {
                continue;
            }
            // The id comes from the row column after parsing, so the row's logic id always
            // overrides any id stored inside the card JSON.
            shareRulePageVo.setLogicId(cardDyn.getLong("cardlogicid"));
            shareRulePageVoList.add(shareRulePageVo);
        }
        return shareRulePageVoList;
    }

    /**
     * Collects the origin section of the card: the model, its fields, reverse-storage scopes,
     * per-field data ranges, reference model conditions and the custom number.
     */
    private ShareRuleOriginPageVo getShareRuleOriginPageVo() {
        ShareRuleOriginPageVo shareRuleOriginPageVo = new ShareRuleOriginPageVo();

        shareRuleOriginPageVo.setBizModelId(getF7ControlId("origin_model"));

        shareRuleOriginPageVo.setField((String) getModel().getValue("origin_field"));
        String fieldValue = (String) getModel().getValue(getHiddenControlKey("origin_field"));
        List<Long> fieldIdList = JSONUtils.parseArray(fieldValue, Long.class);
        shareRuleOriginPageVo.setFieldIdList(fieldIdList == null ? new ArrayList<>(16) : fieldIdList);

        shareRuleOriginPageVo.setLogicImportValue((String) getModel().getValue(getHiddenControlKey("origin_logicimport")));

        String reverStorageValue = (String) getModel().getValue(getHiddenControlKey("origin_reverstorage"));
        List<RuleScopeDim> ruleScopeDimList = JSONUtils.parseArray(reverStorageValue, RuleScopeDim.class);
        shareRuleOriginPageVo.setReverStorageValue(ruleScopeDimList == null ? new ArrayList<>(16) : ruleScopeDimList);

        DynamicObjectCollection originRangeEntity = getModel().getEntryEntity("origin_rangeentity");

        List<ShareRuleOriginDataRangeVo> shareRuleRangeDataVoList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(originRangeEntity)) {
            for (DynamicObject originRange : originRangeEntity) {
                ShareRuleOriginDataRangeVo shareRuleOriginDataRangeVo = new ShareRuleOriginDataRangeVo();

                shareRuleOriginDataRangeVo.setFieldId(originRange.getLong("origin_dimfieldid"));

                String originRangeValue = originRange.getString(getHiddenControlKey("origin_range"));
                shareRuleOriginDataRangeVo.setRangeValue(JSONUtils.parse(originRangeValue, RuleScopeDim.class));

                shareRuleRangeDataVoList.add(shareRuleOriginDataRangeVo);
            }
        }

        shareRuleOriginPageVo.setShareRuleDataRangeVoList(shareRuleRangeDataVoList);

        shareRuleOriginPageVo.setRefBizModelId(getF7ControlId("origin_refmodel"));
        String originRefConditionValue = (String) getModel().getValue(getHiddenControlKey("origin_refcondition"));
        List<ShareRefDimFieldVO> shareRefDimFieldVOList = JSONUtils.parseArray(originRefConditionValue, ShareRefDimFieldVO.class);
        shareRuleOriginPageVo.setRefConditionValue(shareRefDimFieldVOList == null ? new ArrayList<>(16) : shareRefDimFieldVOList);

        Object customerNumber = getModel().getValue("origin_customnumber");
        // Only a BigDecimal is formatted, and any other value, including null, is stored as "0".
        // Trailing zeros are dropped and plain notation is kept. For example 12.500 becomes
        // "12.5", and 100 becomes "100" rather than "1E+2".
        if (customerNumber instanceof BigDecimal) {
            shareRuleOriginPageVo.setCustomNumber(((BigDecimal) customerNumber).stripTrailingZeros().toPlainString());
        } else {
            shareRuleOriginPageVo.setCustomNumber("0");
        }

        return shareRuleOriginPageVo;
    }

    /**
     * Collects the factor section: the share type, the chosen factor, and one entry per dimension
     * field row with its condition range and referenced origin dimension.
     */
    private ShareRuleFactorPageVo getShareRuleFactorPageVo() {
        ShareRuleFactorPageVo shareRuleFactorPageVo = new ShareRuleFactorPageVo();

        shareRuleFactorPageVo.setFactorShareType((String) getModel().getValue("factor_sharetype"));
        shareRuleFactorPageVo.setShareFactorId(getF7ControlId("factor_sharefactor"));

        List<ShareRuleFactorFieldPageVo> shareRuleFactorFieldPageVoList = new ArrayList<>(16);
        DynamicObjectCollection factorDimFieldEntity = getModel().getEntryEntity("factor_dimfieldentity");

        if (CollectionUtils.isNotEmpty(factorDimFieldEntity)) {
            for (DynamicObject factorDimField : factorDimFieldEntity) {
                ShareRuleFactorFieldPageVo shareRuleFactorFieldPageVo = new ShareRuleFactorFieldPageVo();

                shareRuleFactorFieldPageVo.setFieldId(factorDimField.getLong("factor_dimfieldid"));
                shareRuleFactorFieldPageVo.setGroupAccord(factorDimField.getBoolean("factor_groupaccord"));

                shareRuleFactorFieldPageVo.setCondRangeValue(JSONUtils.parse(factorDimField.getString(getHiddenControlKey("factor_condrange")), ShareFactorScopeDim.class));
                shareRuleFactorFieldPageVo.setOriginDimFieldId(LongUtil.toLong(factorDimField.getString(getHiddenControlKey("factor_reforigindim"))));

                shareRuleFactorFieldPageVoList.add(shareRuleFactorFieldPageVo);
            }
        }

        shareRuleFactorPageVo.setShareRuleFactorFieldPageVoList(shareRuleFactorFieldPageVoList);

        return shareRuleFactorPageVo;
    }

    /**
     * Collects the target section: the model and fields, one storage entry per row, the
     * keep-no-hit flag, and the separate list of no-hit values.
     */
    private ShareRuleTargetPageVo getShareRuleTargetPageVo() {
        ShareRuleTargetPageVo shareRuleTargetPageVo = new ShareRuleTargetPageVo();

        shareRuleTargetPageVo.setBizModelId(getF7ControlId("target_model"));

        shareRuleTargetPageVo.setField((String) getModel().getValue("target_field"));
        String fieldValue = (String) getModel().getValue(getHiddenControlKey("target_field"));
        List<Long> fieldIdList = JSONUtils.parseArray(fieldValue, Long.class);
        shareRuleTargetPageVo.setFieldIdList(fieldIdList == null ? new ArrayList<>(16) : fieldIdList);

        List<ShareRuleTargetStoragePageVo> shareRuleTargetStoragePageVoList = new ArrayList<>(16);
        DynamicObjectCollection targetStorageEntity = getModel().getEntryEntity("target_storageentity");
        if (CollectionUtils.isNotEmpty(targetStorageEntity)) {
            ShareRuleTargetStoragePageVo shareRuleTargetStoragePageVo;
            for (DynamicObject targetStorage : targetStorageEntity) {
                shareRuleTargetStoragePageVo = new ShareRuleTargetStoragePageVo();

                shareRuleTargetStoragePageVo.setFieldId(targetStorage.getLong("target_dimfieldid"));
                shareRuleTargetStoragePageVo.setSystem(targetStorage.getBoolean("target_issystem"));

                shareRuleTargetStoragePageVo.setMemberValueValue(JSONUtils.parse(targetStorage.getString(getHiddenControlKey("target_membervalue")), ShareRuleTargetValueVo.class));

                shareRuleTargetStoragePageVoList.add(shareRuleTargetStoragePageVo);
            }
        }
        shareRuleTargetPageVo.setShareRuleStoragePageVoList(shareRuleTargetStoragePageVoList);

        Object saveNoHitSourceVal = getModel().getValue("keepnohitsource");
        // Only Boolean.TRUE yields "1". False, null or any other value is stored as "0".
        shareRuleTargetPageVo.setKeepNoHitSourceData(Boolean.TRUE.equals(saveNoHitSourceVal) ? "1" : "0");

        // 目标成员未命中时，需要取的数据
        List<ShareRuleTargetStoragePageVo> noHitStoragePageVoList = new ArrayList<>(16);
        // Reads the same storage rows a second time. Only rows with a non-empty no-hit value
        // produce an entry, and those entries are always marked non-system. They reuse the row's
        // field id, so they can be matched against the main storage list by field id.
        if (CollectionUtils.isNotEmpty(targetStorageEntity)) {
            for (DynamicObject targetRow : targetStorageEntity) {
                String noHitValueStr = targetRow.getString("target_nohitsource_value");
                if (StringUtils.isNotEmpty(noHitValueStr)) {
                    ShareRuleTargetStoragePageVo noHitStorageVo = new ShareRuleTargetStoragePageVo();
                    noHitStorageVo.setFieldId(targetRow.getLong("target_dimfieldid"));
                    noHitStorageVo.setSystem(false);
                    noHitStorageVo.setMemberValueValue(JSONUtils.parse(noHitValueStr, ShareRuleTargetValueVo.class));
                    noHitStoragePageVoList.add(noHitStorageVo);
                }
            }
        }
        shareRuleTargetPageVo.setNoHitFactorStoragePageVoList(noHitStoragePageVoList);

        return shareRuleTargetPageVo;
    }

    /**
     * True only when the share type equals the SHARE_FACTOR code. An unset share type gives false.
     */
    private boolean isNeedSelectFactor() {
        String factorShareType = (String) getModel().getValue("factor_sharetype");
        return ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType);
    }

    private String getFactorValueType() {
        DynamicObject shareFactor = (DynamicObject) getModel().getValue("factor_sharefactor");
        // Gives an empty string when no share factor is selected.
        return shareFactor == null ? "" : shareFactor.getString("valuetype");
    }

    /**
     * Any entity name other than the origin and factor entries is treated as the target storage
     * entry. Rows whose field id fails IDUtils.isNotNull are left out and duplicate ids collapse.
     * An empty entry gives an empty set.
     */
    private Set<Long> getRangeEntitySelectIds(String entityName) {
        String dimFieldIdKey;

        if ("origin_rangeentity".equals(entityName)) {
            dimFieldIdKey = "origin_dimfieldid";

        } else if ("factor_dimfieldentity".equals(entityName)) {
            dimFieldIdKey = "factor_dimfieldid";

        } else {
            dimFieldIdKey = "target_dimfieldid";
        }

        Set<Long> selectIds = new HashSet<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);

        if (CollectionUtils.isNotEmpty(entryEntity)) {
            selectIds = entryEntity.stream().filter(e -> IDUtils.isNotNull(e.getLong(dimFieldIdKey))).map(e -> e.getLong(dimFieldIdKey)).collect(Collectors.toSet());
        }

        return selectIds;
    }

    private void openExecuteCondPage(FormShowParameter fsp) {
        // 执行条件选择
        fsp.setFormId("emr_rule_factors_select");
        fsp.setCustomParam("primaryKey", "ScopedF7");
        fsp.setCustomParam("bizmodelid", getDomainId());
        fsp.setCustomParam("isShareConfig", true);
        fsp.setCustomParam("isDomain", "true");
        fsp.setCustomParam("isLockExclude", "false");
        fsp.setCustomParam("nullable", "true");
        // The current hidden JSON is passed so the dialog opens with the existing conditions
        // preselected. The result comes back under "callback_executecond_select".
        fsp.setCustomParam("scopes", getModelValue(getHiddenControlKey("executecond")));
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_executecond_select"));
        fsp.setCaption(ResManager.loadKDString("执行条件数据范围", "ShareRulePlugin_77", "epm-emr-formplugin", new Object[0]));
        getView().showForm(fsp);
    }

    /**
     * Any entity name other than "origin_rangeentity" is handled as the factor entry. An enum
     * field whose select type is F7 opens the enum tree list and returns early. Every other field
     * opens the generic field-select dialog.
     */
    private void openFieldSelect(Long bizModelId, String entityName, Integer selectRowIndex, boolean isSingleSelect) {
        Long fieldId;
        String dataTypeKey;
        String fieldKey;
        String callBackKey;
        String dimFieldKey;

        if ("origin_rangeentity".equals(entityName)) {
            fieldId = LongUtil.toLong(getModel().getValue("origin_dimfieldid", selectRowIndex));
            dataTypeKey = "origin_datatype";
            fieldKey = "origin_range";
            callBackKey = "callback_origin_field_select";
            dimFieldKey = "origin_dimfield";
        } else {
            // 维度字段设置
            fieldId = LongUtil.toLong(getModel().getValue("factor_dimfieldid", selectRowIndex));
            dataTypeKey = "factor_datatype";
            fieldKey = "factor_condrange";
            callBackKey = "callback_factor_field_select";
            dimFieldKey = "factor_dimfield";
        }

        IBizModelDim bizModelDim = getSelectField(bizModelId, fieldId);
        // Treated as an enum only when the dimension is found and its data type is ENUMTP.
        boolean isEnum = Objects.nonNull(bizModelDim) && bizModelDim.getDataType() == BizModelErDataTypeEnum.ENUMTP;
        //枚举F7
        if (isEnum) {
            EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(getModelId(), bizModelDim.getEnumId());
            EnumBean enumBean = epbsEnumCache.getEnum();
            // Other enum select types fall through to the generic dialog, which then receives
            // isEnum "true".
            if (EnumSelectTypeEnum.F7.getType().equals(enumBean.getSelectType())) {
                //枚举树形列表
                TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(getModelId(), bizModelDim.getEnumId());
                treeListF7Context.setMultiSelect(true);
                //只是叶子节点可选，则加上过滤条件
                if (enumBean.getAllowDetail()) {
                    treeListF7Context.setqFilters(new QFilter("isleaf", "=", true).toArray());
                }
                Object value = getModel().getValue(getHiddenControlKey(fieldKey), selectRowIndex);
                RuleScopeDim ruleScopeDim = JSONUtils.parse(value.toString(), RuleScopeDim.class);
                if (Objects.nonNull(ruleScopeDim)) {
                    // Turns saved enum numbers into enum value ids to preselect. For example,
                    // member ranges "A,B" and ",C" split into A, B, blank and C. The blank is
                    // dropped, giving the ids of A, B and C.
                    List<Object> memberIds = ruleScopeDim.getMembers().stream().flatMap(e -> Arrays.stream(e.getRange().split(","))).filter(StringUtils::isNotBlank).map(number -> epbsEnumCache.getEnumValue(number).getId()).collect(Collectors.toList());
                    treeListF7Context.setSelectRecords(memberIds);
                }
                // The tree list closes with the callback id set to fieldKey rather than
                // callBackKey. The close handler must tell the two dialogs apart by these keys.
                EnumValueF7Util.openF7(getView(), getModelId(), treeListF7Context, new CloseCallBack(this, fieldKey));
                return;
            }
        }

        FormShowParameter param = new FormShowParameter();
        param.setFormId("emr_rule_field_select");
        param.getOpenStyle().setShowType(ShowType.Modal);

        String fieldStr = getHiddenControlKey(fieldKey);
        String fieldJson = (String) getModel().getValue(fieldStr, selectRowIndex);
        param.setCustomParam("fieldstr", fieldJson);
        param.setCustomParam("name", getModel().getValue(dimFieldKey, selectRowIndex));
        param.setCustomParam("datatype", getModel().getValue(dataTypeKey, selectRowIndex));
        // Multi-scope configuration is enabled exactly when single select is off.
        param.setCustomParam("isShareConfig", !isSingleSelect);
        param.setCustomParam("isExcludeConfig", "true");
        param.setCustomParam("primaryKey", WebRulePlugin.SCOPEDF7);

        param.setCustomParam("bizModelId", bizModelId);
        param.setCustomParam("fieldId", fieldId);
        // Both flags are sent as the strings "true" or "false" rather than booleans.
        param.setCustomParam("isEnum", "" + isEnum);
        param.setCustomParam("isSingleSelect", "" + isSingleSelect);
        // The enum id and decimal flag are sent only when the dimension was found.
        if (bizModelDim != null) {
            param.setCustomParam("enumId", bizModelDim.getEnumId());
            param.setCustomParam("isDigital", bizModelDim.isDecimal());
        }
        param.setCustomParam("modelid", getModelId());
        param.setCloseCallBack(new CloseCallBack(this, callBackKey));
        // 因子维度的条件参数：映射锁定、接收对象、取值方式与映射关系
        if ("factor_dimfieldentity".equals(entityName)) {
            // Mapping is locked unless the share type is SHARE_FACTOR. With that type the
            // parameter is not sent at all.
            if (!isNeedSelectFactor()) {
                param.setCustomParam("is_lockmapping", "true");
            }
            param.setCustomParam("is_enableacceptobject", String.valueOf(true));

            // The same range JSON is read again as a factor scope to prefill the accept object,
            // the value method and the mapping relation.
            ShareFactorScopeDim scopeDim = JSONUtils.parse(fieldJson, ShareFactorScopeDim.class);
            if (scopeDim != null) {
                param.setCustomParam("acceptobject", scopeDim.getAcceptObject());
                param.setCustomParam("factorvaluemethod", scopeDim.getValueMethod());
                param.setCustomParam("mappingrelation", scopeDim.getMappingId());
            }

        }
        getView().showForm(param);
    }

    /**
     * Both arguments are dereferenced. bizModelId must resolve in the model cache, and fieldId
     * must be non-null, because unboxing null throws NullPointerException.
     */
    private IBizModelDim getSelectField(Long bizModelId, Long fieldId) {
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
        return bizModelBean.getBizModelDim(fieldId.longValue());
    }

    /**
     * Opens a single-select dimension field dialog with the current selection passed as JSON.
     * expressIds is added only when non-empty, so otherwise the dialog gets no such key.
     */
    private void openDimFieldSelectPage(FormShowParameter fsp, String caption, Long bizModelId, List<Long> selectId, Set<Long> expressIds, String callBackKey) {
        fsp.setFormId("emr_sharedimfield_select");
        fsp.setCustomParam("bizmodelid", bizModelId);
        fsp.setCustomParam("dimfield_selectids", JSONUtils.toString(selectId));
        fsp.setCustomParam("ismul", "false");//单选
        fsp.setCaption(caption);
        if (CollectionUtils.isNotEmpty(expressIds)) {
            fsp.setCustomParam("expressIds", expressIds);
        }
        fsp.setCloseCallBack(new CloseCallBack(this, callBackKey));
        getView().showForm(fsp);
    }

    private void openRefConditionPage(FormShowParameter fsp, Long originModelId, Long refModelId) {
        fsp.setFormId("emr_relate_dimfield");
        fsp.setCustomParam("bizmodel", originModelId);

        fsp.setCustomParam("refbizmodel", refModelId);
        // The saved condition JSON is passed so the dialog edits the existing conditions. The
        // callback key below must match its handler's key character for character.
        fsp.setCustomParam("datas", getModel().getValue(getHiddenControlKey("origin_refcondition")));
        fsp.setCaption(ResManager.loadKDString("关联条件设置", "ShareRulePlugin_78", "epm-emr-formplugin", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_origin_refcondtion"));
        getView().showForm(fsp);
    }

}
