/*
 * Pairs an origin field id with a member scope; ShareRuleEngineService turns each pair into an
 * "in" filter on the source query, and skips it when the field is unknown or the scope has no
 * members.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** The member range one origin field is limited to. */
public class ShareRuleOriginDataRangeVo implements Serializable {
    private Long fieldId;
    private RuleScopeDim rangeValue;


    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public RuleScopeDim getRangeValue() {
        return rangeValue;
    }

    public void setRangeValue(RuleScopeDim rangeValue) {
        this.rangeValue = rangeValue;
    }
}
