/*
 * Describes one factor field of a share rule logic, with plain getters and setters and no checks.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;

/** One factor field: its range, the origin field it is matched on and whether it groups the sharing. */
public class ShareRuleFactorFieldPageVo implements Serializable {
    private ShareFactorScopeDim condRangeValue;
    private Long fieldId;
    /**
     * Starts as FALSE rather than null. ShareRuleEngineService uses the field for matching only
     * when this is Boolean.TRUE, so a null set later also leaves it out.
     */
    private Boolean groupAccord = Boolean.FALSE;
    /**
     * ShareRuleEngineService looks this id up in the origin model; an id the origin model doesn't
     * know drops the field from grouping.
     */
    private Long originDimFieldId;


    public ShareFactorScopeDim getCondRangeValue() {
        return condRangeValue;
    }

    public void setCondRangeValue(ShareFactorScopeDim condRangeValue) {
        this.condRangeValue = condRangeValue;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Boolean getGroupAccord() {
        return groupAccord;
    }

    public void setGroupAccord(Boolean groupAccord) {
        this.groupAccord = groupAccord;
    }

    public Long getOriginDimFieldId() {
        return originDimFieldId;
    }

    public void setOriginDimFieldId(Long originDimFieldId) {
        this.originDimFieldId = originDimFieldId;
    }
}
