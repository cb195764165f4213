// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): value of a config-rule member F8 field.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

public class ConfigRuleF8 implements Serializable {
    private String modelId;
    private String bizModelId;
    private String value;
    private String display;

    /** The scope dimension held (as JSON) in the value. */
    public RuleScopeDim getRuleScopeDim() {
        return value == null || value.isEmpty() ? null : JSON.parseObject(value, RuleScopeDim.class);
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(String bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }
}
