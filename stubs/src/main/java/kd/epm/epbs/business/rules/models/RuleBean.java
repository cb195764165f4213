// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): a rule with its logics and assigned templates.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.epm.epbs.common.util.Pair;

public class RuleBean implements Serializable {
    private String id;
    private String modelId;
    private String domainId;
    private String number;
    private String name;
    private String description;
    private String sourceType;
    private String status;
    private String ruleType;
    private String categoryId;
    private String categoryName;
    private String categoryEntity;
    private int sequence;
    private List<RuleLogic> logics = new ArrayList<>();
    private List<Pair<Long, Long>> templates = new ArrayList<>();
    private Set<String> shareMappingIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryEntity() {
        return categoryEntity;
    }

    public void setCategoryEntity(String categoryEntity) {
        this.categoryEntity = categoryEntity;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public List<RuleLogic> getLogics() {
        return logics;
    }

    public void setLogics(List<RuleLogic> logics) {
        this.logics = logics;
    }

    public List<Pair<Long, Long>> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Pair<Long, Long>> templates) {
        this.templates = templates;
    }

    public Set<String> getShareMappingIds() {
        return shareMappingIds;
    }

    public void setShareMappingIds(Set<String> shareMappingIds) {
        this.shareMappingIds = shareMappingIds;
    }
}
