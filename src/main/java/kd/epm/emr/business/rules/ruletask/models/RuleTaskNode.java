/*
 * Serializable flow node, built either from the flow control map by the node handler or from a
 * stored row by RuleTaskEntity.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One node of a rule task flow. */
public class RuleTaskNode implements Serializable {
    private Long id;
    private String name;
    private String number;
    private String description;
    /**
     * Holds RuleTaskNodeTypeEnum type text, such as "rule", so getByType can map it back.
     */
    private String nodeType;
    /**
     * Set only when loaded from a stored row; null for nodes built from the flow control map.
     */
    private Integer seq;
    /**
     * Starts as an empty list: begin and end nodes hold none, a container one per child, every
     * other node one.
     */
    private List<RuleTaskNodeDetail> detail = new ArrayList<>();


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public List<RuleTaskNodeDetail> getDetail() {
        return detail;
    }

    public void setDetail(List<RuleTaskNodeDetail> detail) {
        this.detail = detail;
    }
}
