/*
 * Holds one reference that a template makes and copies it to and from a row of the reference
 * entity. The constructor fills model, kind, place and data range from the enums' codes; template,
 * dimension, member, business model and number are set afterwards. of and saveTo move all nine
 * fields using the same column names.
 */
package kd.epm.emr.business.template.quote;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** One reference of a template to a member, field or business model (a row of emr_tplmemberquote). */
public class TemplateMemberQuote implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long templateId;
    private Long modelId;
    private Long dimensionId;
    private Long memberId;
    private Long bizModelId;
    private String number;
    private String type;
    private String useType;
    private String dataRange;

    public TemplateMemberQuote() {
    }

    /**
     * type must not be null because its code is read directly; a null useType leaves useType null.
     */
    public TemplateMemberQuote(Long modelId, QuoteTypeEnum type, QuoteUseTypeEnum useType, String dataRange) {
        this.modelId = modelId;
        this.type = type.getValue();
        this.useType = useType == null ? null : useType.getValue();
        this.dataRange = dataRange;
    }

    public static TemplateMemberQuote of(DynamicObject row) {
        TemplateMemberQuote q = new TemplateMemberQuote();
        // Reference columns are read as plain longs through getLong, and saveTo writes them back
        // as those ids.
        q.templateId = row.getLong("template");
        q.modelId = row.getLong("model");
        q.dimensionId = row.getLong("dimension");
        q.memberId = row.getLong("member");
        q.bizModelId = row.getLong("bizmodel");
        q.number = row.getString("number");
        q.type = row.getString("type");
        q.useType = row.getString("usetype");
        // This column name is mixed case, unlike the others, and saveTo uses the same spelling.
        q.dataRange = row.getString("dataRange");
        return q;
    }

    public void saveTo(DynamicObject row) {
        row.set("template", templateId);
        row.set("model", modelId);
        row.set("dimension", dimensionId);
        row.set("member", memberId);
        row.set("bizmodel", bizModelId);
        row.set("number", number);
        row.set("type", type);
        row.set("usetype", useType);
        row.set("dataRange", dataRange);
    }

    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public Long getModelId() { return modelId; }
    public Long getDimensionId() { return dimensionId; }
    public void setDimensionId(Long dimensionId) { this.dimensionId = dimensionId; }
    public Long getMemberId() { return memberId; }
    public void setMemberId(Long memberId) { this.memberId = memberId; }
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getType() { return type; }
    public String getUseType() { return useType; }
    public String getDataRange() { return dataRange; }
}
