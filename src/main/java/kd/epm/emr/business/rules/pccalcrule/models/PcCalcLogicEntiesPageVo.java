/*
 * Serializable bean for one entry of a PC-calc rule's page data, held in the logicEnties list of
 * PcCalcLogicPageVo and filled by JSON parsing in PcCalcRuleHelper. All fields are boxed, so any
 * of them is null when the stored JSON omits it.
 */
package kd.epm.emr.business.rules.pccalcrule.models;

import java.io.Serializable;
import java.util.List;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** One translation row: the fields, range, rate scheme, rate, method and precision. */
public class PcCalcLogicEntiesPageVo implements Serializable {
    private String describe;
    /**
     * Ids of the fields this entry applies to; null rather than empty when the key is absent.
     */
    private List<Long> pcCalcFieldIds;
    private List<RuleScopeDim> pcCalcScopeValue;
    private String pcMethod;
    /**
     * Kept as text, not a number, so the stored form passes through unchanged.
     */
    private String pcRate;
    /**
     * Null when the entry gives none; PcCalcLogicPageVo carries a separate defaultPrecision.
     */
    private Integer precision;
    private Long rateSchemeId;


    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public List<Long> getPcCalcFieldIds() {
        return pcCalcFieldIds;
    }

    public void setPcCalcFieldIds(List<Long> pcCalcFieldIds) {
        this.pcCalcFieldIds = pcCalcFieldIds;
    }

    public List<RuleScopeDim> getPcCalcScopeValue() {
        return pcCalcScopeValue;
    }

    public void setPcCalcScopeValue(List<RuleScopeDim> pcCalcScopeValue) {
        this.pcCalcScopeValue = pcCalcScopeValue;
    }

    public String getPcMethod() {
        return pcMethod;
    }

    public void setPcMethod(String pcMethod) {
        this.pcMethod = pcMethod;
    }

    public String getPcRate() {
        return pcRate;
    }

    public void setPcRate(String pcRate) {
        this.pcRate = pcRate;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Long getRateSchemeId() {
        return rateSchemeId;
    }

    public void setRateSchemeId(Long rateSchemeId) {
        this.rateSchemeId = rateSchemeId;
    }
}
