// Stand-in for the maker's base-service module (kd.epm.epbs.common): an integrated-mode flow as the page edits it.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class UiData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String app;
    private String ruleId;
    private String number;
    private String name;
    private String modelId;
    private String domainId;
    private List<FlowNodeSerialize> flowNodes;
    private List<Map<String, Object>> flowEdges;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public List<FlowNodeSerialize> getFlowNodes() {
        return flowNodes;
    }

    public void setFlowNodes(List<FlowNodeSerialize> flowNodes) {
        this.flowNodes = flowNodes;
    }

    public List<Map<String, Object>> getFlowEdges() {
        return flowEdges;
    }

    public void setFlowEdges(List<Map<String, Object>> flowEdges) {
        this.flowEdges = flowEdges;
    }
}
