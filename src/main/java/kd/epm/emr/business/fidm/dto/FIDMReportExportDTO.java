/*
 * Mutable carrier of one report export request, filled through setters. Only the record member map
 * has a default: an empty map, which the setter may replace, even with null.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A report the financial-information side asks to export: model, scheme, template and the member of each record dimension (by dimension id). */
public class FIDMReportExportDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long rptSchemeId;
    private Long templateId;
    /**
     * A LinkedHashMap keeps dimensions in the order they were put. Each dimension id maps to a
     * list, so one dimension can carry several members.
     */
    private Map<Long, List<MemberDisplayInfo>> recordMemberMap = new LinkedHashMap<>();

    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public Long getRptSchemeId() { return rptSchemeId; }
    public void setRptSchemeId(Long rptSchemeId) { this.rptSchemeId = rptSchemeId; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public Map<Long, List<MemberDisplayInfo>> getRecordMemberMap() { return recordMemberMap; }
    public void setRecordMemberMap(Map<Long, List<MemberDisplayInfo>> recordMemberMap) { this.recordMemberMap = recordMemberMap; }
}
