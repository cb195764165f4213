/*
 * Serializable bean for one logic of a share rule: its id, code, name, a comment and its page data
 * as a ShareRulePageVo. ShareRuleDto holds a list of these.
 */
package kd.epm.emr.business.rules.sharerule.dto;

import java.io.Serializable;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;

/** One logic of a share rule to store, with its page data. */
public class ShareRuleLogicDto implements Serializable {
    /**
     * Boxed, so it stays null until set.
     */
    private Long logicId;
    private String logicCode;
    private String logicName;
    private String comment;
    private ShareRulePageVo pageVo;


    public Long getLogicId() {
        return logicId;
    }

    public void setLogicId(Long logicId) {
        this.logicId = logicId;
    }

    public String getLogicCode() {
        return logicCode;
    }

    public void setLogicCode(String logicCode) {
        this.logicCode = logicCode;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ShareRulePageVo getPageVo() {
        return pageVo;
    }

    public void setPageVo(ShareRulePageVo pageVo) {
        // The page object is held by reference, so later changes to it show through here.
        this.pageVo = pageVo;
    }
}
