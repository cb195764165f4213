/*
 * Serializable full set of batch export parameters, stored byte-serialized both in a task's
 * paramvo and in an export scheme's paramvo. The template list and the shared page dimension list
 * are never null: they start empty, and their setters replace null with a new empty list. The
 * status list, file settings, scheme name, description and access setting may stay null.
 * startExportTask treats a null status list as no filter and null file settings as the model's
 * defaults.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.enums.ExportSchemeAccessControlEnum;
import kd.epm.emr.common.report.ReportStatusEnum;

/** What a batch export exports: the context, the templates, the members of each dimension, the statuses and file naming; kept as an export scheme. */
public class ReportExportParamVO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The context can be replaced with null through its setter; every helper shown here calls
     * getExportContext() without a null check.
     */
    private ExportContext exportContext = new ExportContext();
    private List<ExportTemplateVO> exportTemplateList = new ArrayList<>();
    /**
     * Dimensions shared by every template. startExportTask puts them before each template's own
     * entries.
     */
    private List<IPageDimensionEntry> pageDimensionEntries = new ArrayList<>();
    /**
     * Null or empty means reports of any status are exported.
     */
    private List<ReportStatusEnum> reportStatusEnums;
    private ExportFileSettingVO exportFileSettingVO;
    private ILocaleString exportSchemeName;
    private ILocaleString exportSchemeDesc;
    private ExportSchemeAccessControlEnum accessControlEnum;

    public ExportContext getExportContext() { return exportContext; }
    public void setExportContext(ExportContext exportContext) { this.exportContext = exportContext; }
    public List<ExportTemplateVO> getExportTemplateList() { return exportTemplateList; }
    public void setExportTemplateList(List<ExportTemplateVO> list) { this.exportTemplateList = list == null ? new ArrayList<>() : list; }
    public List<IPageDimensionEntry> getPageDimensionEntries() { return pageDimensionEntries; }
    public void setPageDimensionEntries(List<IPageDimensionEntry> entries) { this.pageDimensionEntries = entries == null ? new ArrayList<>() : entries; }
    public List<ReportStatusEnum> getReportStatusEnums() { return reportStatusEnums; }
    public void setReportStatusEnums(List<ReportStatusEnum> reportStatusEnums) { this.reportStatusEnums = reportStatusEnums; }
    public ExportFileSettingVO getExportFileSettingVO() { return exportFileSettingVO; }
    public void setExportFileSettingVO(ExportFileSettingVO vo) { this.exportFileSettingVO = vo; }
    public ILocaleString getExportSchemeName() { return exportSchemeName; }
    public void setExportSchemeName(ILocaleString exportSchemeName) { this.exportSchemeName = exportSchemeName; }
    public ILocaleString getExportSchemeDesc() { return exportSchemeDesc; }
    public void setExportSchemeDesc(ILocaleString exportSchemeDesc) { this.exportSchemeDesc = exportSchemeDesc; }
    public ExportSchemeAccessControlEnum getAccessControlEnum() { return accessControlEnum; }
    public void setAccessControlEnum(ExportSchemeAccessControlEnum e) { this.accessControlEnum = e; }
}
