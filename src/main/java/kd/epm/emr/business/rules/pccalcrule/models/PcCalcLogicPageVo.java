/*
 * Top-level form of a PC-calc rule's editor data, produced by
 * PcCalcRuleHelper.parsePcCalcLogicPageVo from the logic expression. It groups a run condition, a
 * list of PcCalcLogicEntiesPageVo entries and a PcConvertPathVo path. JSON parsing maps keys to
 * these property names through the getters and setters, so renaming a property, spelling included,
 * stops stored expressions from filling it.
 */
package kd.epm.emr.business.rules.pccalcrule.models;

import java.io.Serializable;
import java.util.List;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** A PC-calc (currency translation) rule as its editor page holds it (stored compressed as the logic expression). */
public class PcCalcLogicPageVo implements Serializable {
    private Integer defaultPrecision;
    /**
     * Scope dimensions of the condition under which the rule runs; null when not stored.
     */
    private List<RuleScopeDim> executeCondValue;
    /**
     * Entries in stored order, each with its own fields, range and precision.
     */
    private List<PcCalcLogicEntiesPageVo> logicEnties;
    private Long pcCalcModelId;
    private List<Long> pcConverFieldIds;
    /**
     * Nested object, itself parsed from the JSON object under this property's key.
     */
    private PcConvertPathVo pcConvertPathVo;
    private Long pcEntityDimId;


    public Integer getDefaultPrecision() {
        return defaultPrecision;
    }

    public void setDefaultPrecision(Integer defaultPrecision) {
        this.defaultPrecision = defaultPrecision;
    }

    public List<RuleScopeDim> getExecuteCondValue() {
        return executeCondValue;
    }

    public void setExecuteCondValue(List<RuleScopeDim> executeCondValue) {
        this.executeCondValue = executeCondValue;
    }

    public List<PcCalcLogicEntiesPageVo> getLogicEnties() {
        return logicEnties;
    }

    public void setLogicEnties(List<PcCalcLogicEntiesPageVo> logicEnties) {
        this.logicEnties = logicEnties;
    }

    public Long getPcCalcModelId() {
        return pcCalcModelId;
    }

    public void setPcCalcModelId(Long pcCalcModelId) {
        this.pcCalcModelId = pcCalcModelId;
    }

    public List<Long> getPcConverFieldIds() {
        return pcConverFieldIds;
    }

    public void setPcConverFieldIds(List<Long> pcConverFieldIds) {
        this.pcConverFieldIds = pcConverFieldIds;
    }

    public PcConvertPathVo getPcConvertPathVo() {
        return pcConvertPathVo;
    }

    public void setPcConvertPathVo(PcConvertPathVo pcConvertPathVo) {
        this.pcConvertPathVo = pcConvertPathVo;
    }

    public Long getPcEntityDimId() {
        return pcEntityDimId;
    }

    public void setPcEntityDimId(Long pcEntityDimId) {
        this.pcEntityDimId = pcEntityDimId;
    }
}
