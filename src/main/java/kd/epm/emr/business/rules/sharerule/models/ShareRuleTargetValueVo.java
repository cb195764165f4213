/*
 * Describes how one target field gets its value; plain bean state with no checks.
 * ShareRuleEngineService branches on source. It reads memberValueValue for TARGET and
 * importSettingValue for everything else. It doesn't read the condition list or the other ids.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** The value of a target field: a fixed member, a field of the origin or factor, or conditions. */
public class ShareRuleTargetValueVo implements Serializable {
    private List<ShareRuleTargetCondtionExpressPageVo> conditionExpressVoList;
    private Long importSettingBizModelId;
    private Long importSettingId;
    /**
     * The engine takes the text after the last dot as the field name, so "a.b.c" reads field c and
     * a text without a dot is used whole. When this is null, the column's own name is used.
     */
    private String importSettingValue;
    /**
     * Only the first member of the scope is written; an empty or null scope writes null.
     */
    private RuleScopeDim memberValueValue;
    /**
     * Compared with the TARGET and FACTOR enum codes. Any other value, including null, reads from
     * the source row.
     */
    private String source;
    private Long targetDimFieldId;


    public List<ShareRuleTargetCondtionExpressPageVo> getConditionExpressVoList() {
        return conditionExpressVoList;
    }

    public void setConditionExpressVoList(List<ShareRuleTargetCondtionExpressPageVo> conditionExpressVoList) {
        this.conditionExpressVoList = conditionExpressVoList;
    }

    public Long getImportSettingBizModelId() {
        return importSettingBizModelId;
    }

    public void setImportSettingBizModelId(Long importSettingBizModelId) {
        this.importSettingBizModelId = importSettingBizModelId;
    }

    public Long getImportSettingId() {
        return importSettingId;
    }

    public void setImportSettingId(Long importSettingId) {
        this.importSettingId = importSettingId;
    }

    public String getImportSettingValue() {
        return importSettingValue;
    }

    public void setImportSettingValue(String importSettingValue) {
        this.importSettingValue = importSettingValue;
    }

    public RuleScopeDim getMemberValueValue() {
        return memberValueValue;
    }

    public void setMemberValueValue(RuleScopeDim memberValueValue) {
        this.memberValueValue = memberValueValue;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getTargetDimFieldId() {
        return targetDimFieldId;
    }

    public void setTargetDimFieldId(Long targetDimFieldId) {
        this.targetDimFieldId = targetDimFieldId;
    }
}
