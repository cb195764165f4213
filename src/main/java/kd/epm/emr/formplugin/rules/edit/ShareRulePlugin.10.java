package kd.epm.emr.formplugin.rules.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.emr.business.enums.ShareFactorAmortizeMethodEnum;
import kd.epm.emr.business.enums.ShareFactorAmortizeSpecMethodEnum;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {

    /**
     * Runs every check in a fixed order and stops at the first failure, showing only that one
     * error notification. Returns true only when every check passes, so one save attempt reports
     * at most one problem.
     */
    private boolean checkLogicParams() {
        // 名称验证
        if (StringUtils.isBlank((CharSequence) this.getModelValue("logicname"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u903b\u8f91\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_53", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // 校验源数据模型
        IDataModel dataModel = getModel();
        Long originBizModelId = getF7ControlId("origin_model");
        Long targetBizModelId = getF7ControlId("target_model");
        if (IDUtils.isNull(originBizModelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6e90\u6570\u636e\u6a21\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_54", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (IDUtils.isNull(targetBizModelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u76ee\u6807\u6570\u636e\u6a21\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_55", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // 校验源目标度量
        if (StringUtils.isBlank((String) dataModel.getValue("origin_field"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6e90\u5ea6\u91cf\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_56", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (StringUtils.isBlank((String) dataModel.getValue("target_field"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u76ee\u6807\u5ea6\u91cf\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_57", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        // The hidden "_value" fields hold JSON arrays of measure ids. The count check runs only
        // when both lists are non-empty. For example, 2 origin ids against 3 target ids fails, but
        // an empty list on either side skips this check.
        String originFieldStr = (String) getModel().getValue(getHiddenControlKey("origin_field"));
        String targetFieldStr = (String) getModel().getValue(getHiddenControlKey("target_field"));
        List<Long> originFieldIdList = JSONUtils.parseArray(originFieldStr, Long.class);
        List<Long> targetFieldIdList = JSONUtils.parseArray(targetFieldStr, Long.class);
        if (CollectionUtils.isNotEmpty(originFieldIdList) && CollectionUtils.isNotEmpty(targetFieldIdList)
                && originFieldIdList.size() != targetFieldIdList.size()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("\u6e90\u5ea6\u91cf\u548c\u76ee\u6807\u5ea6\u91cf\u6570\u91cf\u5fc5\u987b\u4e00\u81f4\u3002", "ShareRulePlugin_58", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // 尾差处理方式
        Object tailProcessMethod = getModel().getValue("tailprocessmethod");
        // The value may not be a String, so only null or an empty String is rejected. Any
        // non-String value passes.
        if (tailProcessMethod == null || (tailProcessMethod instanceof String && StringUtils.isEmpty((String) tailProcessMethod))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5c3e\u5dee\u5904\u7406\u65b9\u5f0f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_59", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        Boolean isImportRule = (Boolean) getModel().getValue("isimportrule");
        // A null flag counts as off, so the import rule fields are checked only when the flag is
        // explicitly true.
        if (isImportRule != null && isImportRule) {
            // 验证引入规则
            if (IDUtils.isNull(getF7ControlId("importrule"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5f15\u5165\u89c4\u5219\u9009\u62e9\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_60", "epm-emr-formplugin", new Object[0]));
                return false;
            }
            if (StringUtils.isEmpty((String) getModel().getValue("importruleexecute"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5f15\u5165\u89c4\u5219\u6267\u884c\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_61", "epm-emr-formplugin", new Object[0]));
                return false;
            }
        }

        String specialMethod = (String) getModel().getValue("special_method");
        if (StringUtils.isEmpty(specialMethod)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("\u7279\u6b8a\u5206\u644a\u56e0\u5b50\u503c\u5904\u7406\u65b9\u5f0f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_62", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        // Both model ids are already known to be non-null here. The looked-up beans are used only
        // in the same-model check below.
        EmrModelCache cache = EmrModelCacheHelper.get(getModelId());
        BizModelBean originModel = cache.getBizModelById(originBizModelId);
        BizModelBean targetModel = cache.getBizModelById(targetBizModelId);
        // 校验源模型-源度量
        if (originBizModelId.equals(targetBizModelId) && StringUtils.isEmpty((String) dataModel.getValue("origin_reverstorage"))) {
            // 源模型和目标模型均为多重且非扩展模型
            boolean isMultiNotExtModel = originModel.isMultiAndNotExtModel() && targetModel.isMultiAndNotExtModel();
            // 或源度量和目标度量中存在相同的度量Id
            boolean isFieldIdSetEqual = CollectionUtils.isNotEmpty(originFieldIdList) && CollectionUtils.isNotEmpty(targetFieldIdList)
                    && !Collections.disjoint(originFieldIdList, targetFieldIdList);
            if (isMultiNotExtModel || isFieldIdSetEqual) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("\u6e90\u6a21\u578b\u548c\u76ee\u6807\u6a21\u578b\u4e00\u81f4\u4e14\u5ea6\u91cf\u76f8\u540c\uff0c\u9700\u8bbe\u7f6e\u6e90\u51b2\u9500\u5b58\u50a8\u8bbe\u7f6e\u3002", "ShareRulePlugin_63", "epm-emr-formplugin", new Object[0]));
                return false;
            }
        }
        // 校验源模型-数据范围维度/字段
        DynamicObjectCollection originRangeEntity = getModel().getEntryEntity("origin_rangeentity");
        if (CollectionUtils.isNotEmpty(originRangeEntity)) {
            // The index is 0-based, and messages show rowIndex + 1, so the first grid row is
            // reported as row 1.
            int rowIndex = 0;
            for (DynamicObject dynamicObject : originRangeEntity) {
                if (StringUtils.isEmpty(dynamicObject.getString("origin_dimfield"))) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("\u6570\u636e\u8303\u56f4\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u7ef4\u5ea6/\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_64", "epm-emr-formplugin", new Object[] {rowIndex + 1}));
                    return false;
                }

                if (StringUtils.isEmpty(dynamicObject.getString("origin_range"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u6570\u636e\u8303\u56f4\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u8303\u56f4\u9009\u62e9\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_65", "epm-emr-formplugin", new Object[] {rowIndex + 1}));
                    return false;
                }
                rowIndex++;
            }
        }
        // 校验源关联模型
        Long originRefModelId = getF7ControlId("origin_refmodel");
        // The reference condition is required only when a reference model is chosen. With no
        // reference model, an empty condition passes.
        if (IDUtils.isNotNull(originRefModelId) && StringUtils.isEmpty((String) dataModel.getValue("origin_refcondition"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6e90\u5173\u8054\u6761\u4ef6\u8bbe\u7f6e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_66", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        // 校验因子选择
        if (isNeedSelectFactor()) {
            Long factorId = getF7ControlId("factor_sharefactor");
            if (IDUtils.isNull(factorId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u56e0\u5b50\u9009\u62e9\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_67", "epm-emr-formplugin", new Object[0]));
                return false;
            }
        }

        // 校验因子维度字段
        DynamicObjectCollection factorDimFieldEntity = getModel().getEntryEntity("factor_dimfieldentity");
        // At least one factor dimension/field row is required. An empty entry fails before any row
        // checks run.
        if (CollectionUtils.isEmpty(factorDimFieldEntity)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u56e0\u5b50\u7ef4\u5ea6/\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_68", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        int factorDimFieldRowIndex = 0;
        // 记录设置了按映射关系取分摊因子的行
        List<Integer> mappingRows = new ArrayList<>(16);
        for (DynamicObject factorDimField : factorDimFieldEntity) {
            if (StringUtils.isEmpty(factorDimField.getString("factor_dimfield"))) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u56e0\u5b50\u7ef4\u5ea6/\u5b57\u6bb5\u7b2c%s\u884c\u7684\u7ef4\u5ea6/\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_69", "epm-emr-formplugin", new Object[] {factorDimFieldRowIndex + 1}));
                return false;
            }
            // 分组依据不能为空
            if (factorDimField.getBoolean("factor_groupaccord")) {
                // When a row is marked as a grouping basis, its hidden reference-origin-dimension
                // value must convert to a non-null id.
                if (IDUtils.isNull(LongUtil.toLong(factorDimField.getString(getHiddenControlKey("factor_reforigindim"))))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u56e0\u5b50\u7ef4\u5ea6/\u5b57\u6bb5\u7b2c%s\u884c\u52fe\u9009\u4e86\u5206\u7ec4\u4f9d\u636e\uff0c\u5173\u8054\u6e90\u6a21\u578b\u7ef4\u5ea6\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_70",
                            "epm-emr-formplugin", new Object[] {factorDimFieldRowIndex + 1}));
                    return false;
                }
            }
            // 不允许选择多个因子维度字段在按映射关系取分摊因子
            ShareFactorScopeDim shareFactorScopeDim =
                    (ShareFactorScopeDim) JSONUtils.parse(factorDimField.getString(getHiddenControlKey("factor_condrange")), ShareFactorScopeDim.class);

            // The condition-range JSON may parse to null. Such rows never count as mapping rows.
            if (shareFactorScopeDim != null && IDUtils.isNotNull(shareFactorScopeDim.getMappingId())) {
                mappingRows.add(factorDimFieldRowIndex + 1);
            }

            factorDimFieldRowIndex++;
        }
        // A single mapping row is accepted, so the check uses > 1 rather than a non-empty test.
        if (mappingRows.size() > 1) {
            String rows = mappingRows.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getView().showErrorNotification(
                    ResManager.loadKDString("\u56e0\u5b50\u7ef4\u5ea6/\u5b57\u6bb5\u7b2c%s\u884c\u8bbe\u7f6e\u4e86\u6309\u6620\u5c04\u5173\u7cfb\u83b7\u53d6\u5206\u644a\u56e0\u5b50\uff0c\u53ea\u5141\u8bb8\u9488\u5bf9\u4e00\u4e2a\u56e0\u5b50\u7ef4\u5ea6\u8bbe\u7f6e\u6309\u6620\u5c04\u5173\u7cfb\u83b7\u53d6\u5206\u644a\u56e0\u5b50\u3002", "ShareRulePlugin_71",
                            "epm-emr-formplugin", new Object[] {rows}));
            return false;
        }

        // 校验目标的结果存储设置
        DynamicObjectCollection targetStorageEntity = getModel().getEntryEntity("target_storageentity");
        // At least one target storage row is required, and every row needs both a dimension/field
        // and a member value.
        if (CollectionUtils.isEmpty(targetStorageEntity)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u76ee\u6807\u7684\u7ed3\u679c\u5b58\u50a8\u8bbe\u7f6e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_72", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        int targetStorageRowIndex = 0;
        for (DynamicObject targetStorage : targetStorageEntity) {
            // 目标模型维度
            if (StringUtils.isEmpty(targetStorage.getString("target_dimfield"))) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u76ee\u6807\u7ed3\u679c\u5b58\u50a8\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u7ef4\u5ea6/\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_73", "epm-emr-formplugin", new Object[] {targetStorageRowIndex + 1}));
                return false;
            }
            // 目标存储设置
            String targetMemberValue = targetStorage.getString("target_membervalue");
            if (StringUtils.isEmpty(targetMemberValue)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u76ee\u6807\u7ed3\u679c\u5b58\u50a8\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u5b58\u50a8\u8bbe\u7f6e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_74", "epm-emr-formplugin", new Object[] {targetStorageRowIndex + 1}));
                return false;
            }
            targetStorageRowIndex++;
        }

        // 目标的保留无命中源开启后，判断强制输入的维度是否选择了存储
        Boolean keepNoHitSource = (Boolean) getModel().getValue("keepnohitsource");
        // Boolean.TRUE.equals treats a null flag as off, so the no-hit checks run only when the
        // flag is explicitly true.
        if (Boolean.TRUE.equals(keepNoHitSource)) {
            BizModelBean targetBizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(targetBizModelId);
            int noHitStorageRowIndex = 0;
            for (DynamicObject targetStorage : targetStorageEntity) {
                // Rows with no dimension id, or whose dimension is not mandatory, are skipped.
                // They are still counted, so the reported row number matches the grid position.
                Long dimFieldId = targetStorage.getLong("target_dimfieldid");
                if (IDUtils.isNotNull(dimFieldId)) {
                    IBizModelDim bizModelDim = targetBizModelBean.getBizModelDim(dimFieldId);
                    if (bizModelDim != null && Boolean.TRUE.equals(bizModelDim.getMustInput())) {
                        if (StringUtils.isEmpty(targetStorage.getString("target_nohitsource"))) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("\u76ee\u6807\u7ed3\u679c\u5b58\u50a8\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u672a\u547d\u4e2d\u5b58\u50a8\u8bbe\u7f6e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_75", "epm-emr-formplugin",
                                            new Object[] {noHitStorageRowIndex + 1}));
                            return false;
                        }
                    }
                }
                noHitStorageRowIndex++;
            }
        }
        return true;
    }

    // 改变逻辑集选择框是否可见
    private void setLogicSetVisible(boolean flag) {
        this.getView().setVisible(flag, "logicflex");
    }

    private Long getDomainId() {
        return (Long) this.getModelValue("domain_id");
    }

    /**
     * Throws KDBizException when no row is selected. With several rows selected, only the first is
     * returned.
     */
    private Integer getSelectRowIndex(String entryKey) {
        EntryGrid paramGrid = this.getControl(entryKey);
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows == null || selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u64cd\u4f5c\u7684\u6570\u636e\u884c\u3002", "ShareRulePlugin_76", "epm-emr-formplugin", new Object[0]));
        }
        return selectRows[0];
    }

    /**
     * Reads the header-level F7 id, stored under the control key plus "_id".
     */
    private Long getF7ControlId(String controlKey) {
        return this.getF7ControlId(controlKey, null);
    }

    /**
     * A null rowIndex reads the header field; otherwise the value is read from that entry row.
     */
    private Long getF7ControlId(String controlKey, Integer rowIndex) {
        if (rowIndex == null) {
            return LongUtil.toLong(getModel().getValue(controlKey + "_id"));
        }
        return LongUtil.toLong(getModel().getValue(controlKey + "_id", rowIndex));
    }

    /**
     * For example, "origin_field" maps to "origin_field_value", where the hidden JSON or id data
     * is kept.
     */
    private static String getHiddenControlKey(String controlKey) {
        return controlKey + "_value";
    }

    /**
     * Sets the display value and its hidden companion together so the two stay paired. A null
     * rowIndex targets header fields; otherwise both go to the same entry row.
     */
    private void setControlValue(String controlKey, String value, Object hiddenValue, Integer rowIndex) {
        if (rowIndex != null) {
            getModel().setValue(controlKey, value, rowIndex);
            getModel().setValue(getHiddenControlKey(controlKey), hiddenValue, rowIndex);
        } else {
            getModel().setValue(controlKey, value);
            getModel().setValue(getHiddenControlKey(controlKey), hiddenValue);
        }
    }

    /**
     * A null flag is treated as false, so the import rule controls are hidden.
     */
    private void showImportRule() {
        Boolean isImportRule = (Boolean) getModel().getValue("isimportrule");
        if (isImportRule == null) {
            isImportRule = Boolean.FALSE;
        }
        this.getView().setVisible(isImportRule, "importrule", "importruleexecute");
    }

    /**
     * 根据分摊因子类型、因子类型显隐因子设置内容
     */
    private void showFactorCorrectContent() {
        DynamicObject shareFactor = (DynamicObject) getModel().getValue("factor_sharefactor");
        String factorShareType = (String) getModel().getValue("factor_sharetype");
        String factorType = (String) getModel().getValue("factor_type");

        // Visibility depends on the share type and factor type. Non-factor share types show the
        // dimension tool instead of the factor picker. The amortize type swaps the factor
        // dimension panel for the amortize panel.
        boolean isFactorType = ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType);
        boolean isAmortizeType = ShareFactorTypeEnum.AMORTIZE.getCode().equals(factorType);
        // 特殊分摊因子值处理方式，仅针对普通因子类型生效
        this.getView().setVisible(isFactorType, "factor_sharefactor");
        this.getView().setVisible(isFactorType && (!isAmortizeType), "special_method");
        this.getView().setVisible(!isFactorType, "factor_dimfield_tool");
        this.getView().setVisible(!isAmortizeType, "factordimflex");
        this.getView().setVisible(isAmortizeType, "factoramortizeflex");

        // Switching away from the share factor type clears the factor-only values. This keeps
        // leftover settings from staying in the saved data.
        if (!isFactorType) {
            // 非分摊因子类型时重置分摊因子独有的属性
            getModel().setValue("factorvalallzero", null);
            getModel().setValue("factorvalnegative", null);
            getModel().setValue("special_method", getSpecialMethodName());
        }
        // The amortize detail controls are set only when a factor is selected. With no factor,
        // they keep their earlier visibility.
        if (isAmortizeType && shareFactor != null) {
            boolean isspecstart = shareFactor.getBoolean("isspecstart");
            String specMethod = shareFactor.getString("specmethod");
            this.getView().setVisible(isspecstart, "specmethod");
            // The start period is shown only when special start is on and the spec method equals
            // the SPEC code.
            this.getView().setVisible(isspecstart && ShareFactorAmortizeSpecMethodEnum.SPEC.getCode().equals(specMethod), "startperiod");
            this.getView().setVisible(ShareFactorAmortizeMethodEnum.CUSTOM.getCode().equals(shareFactor.getString("amortizemethod")), "amortizeratioentity");
        }
        lockOrUnLockFactorEntity();

        // 目标的未命中存储设置是否显示
        this.getView().setVisible(Boolean.parseBoolean(String.valueOf(getModel().getValue("keepnohitsource"))), "target_nohitsource");
    }

    /**
     * Copies the current page state into the given card entry row. The logic name is written to
     * both the combined number-name field and the name field, and the whole page object is stored
     * as JSON.
     */
    private void pageData2Card(Integer selectCardEntityRowIndex) {
        ShareRulePageVo shareRulePageVo = this.getShareRulePageVo();
        String logicNumber = (String) getModel().getValue("logicnumber");
        String logicName = (String) getModel().getValue("logicname");
        String contentJson = JSONUtils.toString(shareRulePageVo);
        getModel().setValue("cardlogicnumbername", logicName, selectCardEntityRowIndex);
        getModel().setValue("cardlogicnumber", logicNumber, selectCardEntityRowIndex);
        getModel().setValue("cardlogicname", logicName, selectCardEntityRowIndex);
        getModel().setValue("cardcontentjson", contentJson, selectCardEntityRowIndex);
        getModel().setValue("cardorigin_logicimport", shareRulePageVo.getShareRuleOriginPageVo().getLogicImportValue(), selectCardEntityRowIndex);
    }
}
