/*
 * Holds the factor settings of a logic as plain bean state. ShareRuleEngineService reads only the
 * factor id and the field list.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;

/** The factor part of a share rule logic: how it shares (factor or average), the factor and its fields. */
public class ShareRuleFactorPageVo implements Serializable {
    private String factorShareType;
    /**
     * Id of the record in emr_sharefactor_entity whose stored factor text gives the factor rows;
     * when it is null there are no factor rows.
     */
    private Long shareFactorId;
    /**
     * Fields marked groupAccord decide which factor rows go with each source row; when the list is
     * null, every factor row is shared over every source row.
     */
    private List<ShareRuleFactorFieldPageVo> shareRuleFactorFieldPageVoList;


    public String getFactorShareType() {
        return factorShareType;
    }

    public void setFactorShareType(String factorShareType) {
        this.factorShareType = factorShareType;
    }

    public Long getShareFactorId() {
        return shareFactorId;
    }

    public void setShareFactorId(Long shareFactorId) {
        this.shareFactorId = shareFactorId;
    }

    public List<ShareRuleFactorFieldPageVo> getShareRuleFactorFieldPageVoList() {
        return shareRuleFactorFieldPageVoList;
    }

    public void setShareRuleFactorFieldPageVoList(List<ShareRuleFactorFieldPageVo> shareRuleFactorFieldPageVoList) {
        this.shareRuleFactorFieldPageVoList = shareRuleFactorFieldPageVoList;
    }
}
