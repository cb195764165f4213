/*
 * Serializable holder for one data-adjustment range row, identified by its field number. Member
 * rows fill memberId and scope, and condition rows fill conditionJson. DataAdjPluginHelper leaves
 * the unused half null.
 */
package kd.epm.emr.formplugin.dataadjust.model;

import java.io.Serializable;

/**
 * @Description  范围的数据结构
 */
public class DataAdjRangeVo implements Serializable {

    private static final long serialVersionUID = -3105785471018655731L;
    /* 字段编码 */
    private String fieldNumber;
    /* 成员id */
    private Long memberId;
    /* 范围 */
    private String scope;
    /* 字段condition */
    private String conditionJson;

    public DataAdjRangeVo() {}

    /**
     * Any argument may be null; the helper passes null for whichever half does not apply.
     */
    public DataAdjRangeVo(String fieldNumber,
                          Long memberId,
                          String scope,
                          String conditionJson) {
        this.fieldNumber = fieldNumber;
        this.memberId = memberId;
        this.scope = scope;
        this.conditionJson = conditionJson;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getConditionJson() {
        return conditionJson;
    }

    public void setConditionJson(String conditionJson) {
        this.conditionJson = conditionJson;
    }
}
