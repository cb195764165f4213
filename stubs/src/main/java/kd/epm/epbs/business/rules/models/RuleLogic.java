// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): a logic segment of a rule (scope, expressions, script).
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.epm.epbs.common.enums.RuleStatusEnum;

public class RuleLogic implements Serializable {
    private String id;
    private String ruleId;
    private String logicName;
    private String logicCode;
    private String sequence;
    private Boolean isEnable = Boolean.TRUE;
    private RuleOptionProps logicBelong;
    private List<RuleScopeDim> scope = new ArrayList<>();
    private List<RuleExpressionItem> expressions = new ArrayList<>();
    private String jsExpression;
    private String commitJsExpression;
    private String scriptExpression;
    private String commitScriptExpression;
    private RuleStatusEnum.RuleLogicStatusEnum displayStatus;
    private boolean expanded;
    private boolean focused;

    /** The logic as JSON (used to compare two logics). */
    public String objToString() {
        return JSON.toJSONString(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public String getLogicCode() {
        return logicCode;
    }

    public void setLogicCode(String logicCode) {
        this.logicCode = logicCode;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public Boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(Boolean isEnable) {
        this.isEnable = isEnable;
    }

    public RuleOptionProps getLogicBelong() {
        return logicBelong;
    }

    public void setLogicBelong(RuleOptionProps logicBelong) {
        this.logicBelong = logicBelong;
    }

    public List<RuleScopeDim> getScope() {
        return scope;
    }

    public void setScope(List<RuleScopeDim> scope) {
        this.scope = scope;
    }

    public List<RuleExpressionItem> getExpressions() {
        return expressions;
    }

    public void setExpressions(List<RuleExpressionItem> expressions) {
        this.expressions = expressions;
    }

    public String getJsExpression() {
        return jsExpression;
    }

    public void setJsExpression(String jsExpression) {
        this.jsExpression = jsExpression;
    }

    public String getCommitJsExpression() {
        return commitJsExpression;
    }

    public void setCommitJsExpression(String commitJsExpression) {
        this.commitJsExpression = commitJsExpression;
    }

    public String getScriptExpression() {
        return scriptExpression;
    }

    public void setScriptExpression(String scriptExpression) {
        this.scriptExpression = scriptExpression;
    }

    public String getCommitScriptExpression() {
        return commitScriptExpression;
    }

    public void setCommitScriptExpression(String commitScriptExpression) {
        this.commitScriptExpression = commitScriptExpression;
    }

    public RuleStatusEnum.RuleLogicStatusEnum getDisplayStatus() {
        return displayStatus;
    }

    public void setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum displayStatus) {
        this.displayStatus = displayStatus;
    }

    /** Whether the designer shows the logic opened. */
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Whether the designer has the logic selected. */
    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }
}
