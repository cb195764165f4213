/*
 * Serializable pair of maps describing a translation path, both keyed by path field id; nested in
 * PcCalcLogicPageVo.
 */
package kd.epm.emr.business.rules.pccalcrule.models;

import java.io.Serializable;
import java.util.Map;

/** The translation path: source currency member and target member ("id@according") per path field. */
public class PcConvertPathVo implements Serializable {
    private Map<Long, Long> originCurrency;
    /**
     * Each value is text such as "12@true", split into member id and flag by
     * PcCalcRuleHelper.getTargetValue.
     */
    private Map<Long, String> targetCurrency;

    /**
     * Lets JSON parsing create the object before calling the setters.
     */
    public PcConvertPathVo() {
    }

    public PcConvertPathVo(Map<Long, Long> originCurrency, Map<Long, String> targetCurrency) {
        this.originCurrency = originCurrency;
        this.targetCurrency = targetCurrency;
    }

    public Map<Long, Long> getOriginCurrency() {
        return originCurrency;
    }

    public void setOriginCurrency(Map<Long, Long> originCurrency) {
        this.originCurrency = originCurrency;
    }

    public Map<Long, String> getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(Map<Long, String> targetCurrency) {
        this.targetCurrency = targetCurrency;
    }
}
