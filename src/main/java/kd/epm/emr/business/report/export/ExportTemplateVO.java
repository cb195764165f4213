/*
 * Serializable choice of one template, or of a whole template group, for an export. It also
 * carries page dimension entries that startExportTask appends after the shared ones. When
 * templateId is null or 0, templateGroupId is used instead.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;

/** A template chosen for export (by itself, or all templates of its group), with the members set for its page dimensions. */
public class ExportTemplateVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long templateId;
    private Long templateGroupId;
    private String number;
    private String name;
    private List<IPageDimensionEntry> pageDimensionEntries;

    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public Long getTemplateGroupId() { return templateGroupId; }
    public void setTemplateGroupId(Long templateGroupId) { this.templateGroupId = templateGroupId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * Never returns null. When the field is unset, though, each call returns a new empty list, so
     * adding to it stores nothing; use setPageDimensionEntries instead.
     */
    public List<IPageDimensionEntry> getPageDimensionEntries() { return pageDimensionEntries == null ? new ArrayList<>() : pageDimensionEntries; }
    public void setPageDimensionEntries(List<IPageDimensionEntry> entries) { this.pageDimensionEntries = entries; }
}
