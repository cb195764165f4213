/*
 * Represents one logic of a share rule in the form the editor page saves it.
 * ShareRuleEngineService gets one by parsing a rule entry's segment_expression through
 * ShareRuleHelper. It then keeps it for the life of the service and reads only the three parts and
 * the result precision. All fields are plain nullable bean state with no defaults or checks, so
 * each reader must handle null itself.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** One logic of a share rule as its editor page holds it: origin, factor and target settings and the special value handling. */
public class ShareRulePageVo implements Serializable {
    private Long logicId;
    private String logicNumber;
    private String logicName;
    private String logicDesc;
    private List<RuleScopeDim> executeCondValue;
    private String factorAllZeroVal;
    private String factorNegativeVal;
    private String importRuleExecute;
    private Long importRuleId;
    private Boolean isImportRule;
    /**
     * Number of decimal places the shared amounts are rounded to (HALF_UP) in the engine; null
     * means 2. For example, with 3, an amount of 100 split 1:2 gives 33.333 and 66.667.
     */
    private Integer resultPrecision;
    private String saveResultType;
    private String tailProcessMethod;
    /**
     * Optional for the engine: when null, or when its factor id is null, there are no factor rows,
     * and each source row is written whole as a single target row.
     */
    private ShareRuleFactorPageVo shareRuleFactorPageVO;
    /**
     * The only part the engine insists on; a parsed logic without it is treated as missing or
     * unsaved.
     */
    private ShareRuleOriginPageVo shareRuleOriginPageVo;
    /**
     * Optional for the engine: without it, or without its model id, the target model is null.
     * Target rows then carry only metric and raw source columns.
     */
    private ShareRuleTargetPageVo shareRuleTargetPageVo;


    public Long getLogicId() {
        return logicId;
    }

    public void setLogicId(Long logicId) {
        this.logicId = logicId;
    }

    public String getLogicNumber() {
        return logicNumber;
    }

    public void setLogicNumber(String logicNumber) {
        this.logicNumber = logicNumber;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public String getLogicDesc() {
        return logicDesc;
    }

    public void setLogicDesc(String logicDesc) {
        this.logicDesc = logicDesc;
    }

    public List<RuleScopeDim> getExecuteCondValue() {
        return executeCondValue;
    }

    public void setExecuteCondValue(List<RuleScopeDim> executeCondValue) {
        this.executeCondValue = executeCondValue;
    }

    public String getFactorAllZeroVal() {
        return factorAllZeroVal;
    }

    public void setFactorAllZeroVal(String factorAllZeroVal) {
        this.factorAllZeroVal = factorAllZeroVal;
    }

    public String getFactorNegativeVal() {
        return factorNegativeVal;
    }

    public void setFactorNegativeVal(String factorNegativeVal) {
        this.factorNegativeVal = factorNegativeVal;
    }

    public String getImportRuleExecute() {
        return importRuleExecute;
    }

    public void setImportRuleExecute(String importRuleExecute) {
        this.importRuleExecute = importRuleExecute;
    }

    public Long getImportRuleId() {
        return importRuleId;
    }

    public void setImportRuleId(Long importRuleId) {
        this.importRuleId = importRuleId;
    }

    public Boolean getIsImportRule() {
        return isImportRule;
    }

    public void setIsImportRule(Boolean isImportRule) {
        this.isImportRule = isImportRule;
    }

    public Integer getResultPrecision() {
        return resultPrecision;
    }

    public void setResultPrecision(Integer resultPrecision) {
        this.resultPrecision = resultPrecision;
    }

    public String getSaveResultType() {
        return saveResultType;
    }

    public void setSaveResultType(String saveResultType) {
        this.saveResultType = saveResultType;
    }

    public String getTailProcessMethod() {
        return tailProcessMethod;
    }

    public void setTailProcessMethod(String tailProcessMethod) {
        this.tailProcessMethod = tailProcessMethod;
    }

    public ShareRuleFactorPageVo getShareRuleFactorPageVO() {
        return shareRuleFactorPageVO;
    }

    public void setShareRuleFactorPageVO(ShareRuleFactorPageVo shareRuleFactorPageVO) {
        this.shareRuleFactorPageVO = shareRuleFactorPageVO;
    }

    public ShareRuleOriginPageVo getShareRuleOriginPageVo() {
        return shareRuleOriginPageVo;
    }

    public void setShareRuleOriginPageVo(ShareRuleOriginPageVo shareRuleOriginPageVo) {
        this.shareRuleOriginPageVo = shareRuleOriginPageVo;
    }

    public ShareRuleTargetPageVo getShareRuleTargetPageVo() {
        return shareRuleTargetPageVo;
    }

    public void setShareRuleTargetPageVo(ShareRuleTargetPageVo shareRuleTargetPageVo) {
        this.shareRuleTargetPageVo = shareRuleTargetPageVo;
    }
}
