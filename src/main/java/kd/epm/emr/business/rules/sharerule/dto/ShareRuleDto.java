/*
 * Carries one share rule as a serializable bean: head fields as strings, a sequence and a commit
 * flag, the templates it covers, and its logics. It does no checking itself. Setters store values
 * exactly as given, lists included, so the DTO and the caller share each list object.
 */
package kd.epm.emr.business.rules.sharerule.dto;

import java.io.Serializable;
import java.util.List;

/** A share rule to check and store: its head, templates and logics. */
public class ShareRuleDto implements Serializable {
    /**
     * Ids are kept as strings here, unlike the Long ids of TemplateDto and ShareRuleLogicDto.
     */
    private String id;
    private String modelId;
    private String domainId;
    private String name;
    private String number;
    private String description;
    private String sourceType;
    private String status;
    private String categoryId;
    /**
     * Primitive fields: sequence defaults to 0 and commit to false when never set.
     */
    private int sequence;
    private boolean commit;
    /**
     * Both lists are null until set and are stored by reference, so later changes made by the
     * caller show through.
     */
    private List<TemplateDto> templates;
    private List<ShareRuleLogicDto> logics;

    /**
     * One template entry, a template id and a template group id, both boxed and null until set.
     */
    public static class TemplateDto implements Serializable {
        private Long templateId;
        private Long templateGroupId;

        public Long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(Long templateId) {
            this.templateId = templateId;
        }

        public Long getTemplateGroupId() {
            return templateGroupId;
        }

        public void setTemplateGroupId(Long templateGroupId) {
            this.templateGroupId = templateGroupId;
        }
    }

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

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public List<TemplateDto> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TemplateDto> templates) {
        // The list itself is kept, not copied.
        this.templates = templates;
    }

    public List<ShareRuleLogicDto> getLogics() {
        return logics;
    }

    public void setLogics(List<ShareRuleLogicDto> logics) {
        this.logics = logics;
    }
}
