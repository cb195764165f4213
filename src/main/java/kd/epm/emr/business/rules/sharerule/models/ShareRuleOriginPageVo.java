/*
 * Holds the origin settings of a logic as plain serializable state with no checks.
 * ShareRuleEngineService requires this part to be present, since loadPageVo rejects a parsed logic
 * without it. From it the service reads the model id, the field id list and the data ranges. The
 * other fields are carried as they are.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** The origin (source data) part of a share rule logic: the model, the shared fields, data ranges, references and offset storage. */
public class ShareRuleOriginPageVo implements Serializable {
    /**
     * Resolved through the model cache; a null id, or one the cache doesn't know, makes the engine
     * constructor throw.
     */
    private Long bizModelId;
    private String customNumber;
    /**
     * Ids of the origin fields whose amounts are shared, in order. Their position in this list is
     * matched against the target part's fieldIdList to pick each target field. Duplicate ids yield
     * one metric.
     */
    private List<Long> fieldIdList;
    private String field;
    private String logicImportValue;
    private Long refBizModelId;
    /**
     * Each entry relates a field of the model given by refBizModelId, together with its member
     * condition.
     */
    private List<ShareRefDimFieldVO> refConditionValue;
    private List<RuleScopeDim> reverStorageValue;
    /**
     * Each entry with a known field and a non-empty scope narrows the source query to those
     * members; entries for different fields all apply together.
     */
    private List<ShareRuleOriginDataRangeVo> shareRuleDataRangeVoList;


    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public List<Long> getFieldIdList() {
        return fieldIdList;
    }

    public void setFieldIdList(List<Long> fieldIdList) {
        this.fieldIdList = fieldIdList;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getLogicImportValue() {
        return logicImportValue;
    }

    public void setLogicImportValue(String logicImportValue) {
        this.logicImportValue = logicImportValue;
    }

    public Long getRefBizModelId() {
        return refBizModelId;
    }

    public void setRefBizModelId(Long refBizModelId) {
        this.refBizModelId = refBizModelId;
    }

    public List<ShareRefDimFieldVO> getRefConditionValue() {
        return refConditionValue;
    }

    public void setRefConditionValue(List<ShareRefDimFieldVO> refConditionValue) {
        this.refConditionValue = refConditionValue;
    }

    public List<RuleScopeDim> getReverStorageValue() {
        return reverStorageValue;
    }

    public void setReverStorageValue(List<RuleScopeDim> reverStorageValue) {
        this.reverStorageValue = reverStorageValue;
    }

    public List<ShareRuleOriginDataRangeVo> getShareRuleDataRangeVoList() {
        return shareRuleDataRangeVoList;
    }

    public void setShareRuleDataRangeVoList(List<ShareRuleOriginDataRangeVo> shareRuleDataRangeVoList) {
        this.shareRuleDataRangeVoList = shareRuleDataRangeVoList;
    }
}
