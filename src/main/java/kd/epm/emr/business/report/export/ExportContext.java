/*
 * Mutable, serializable set of export settings. A fresh instance is a report export to xlsx
 * without packaging, and every id stays null until it is set. Some setters come in boxed and
 * primitive overloads, so callers can pass either a Long or a long.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;

import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.FileFormatEnum;

/** Where and how reports are exported: model, report scheme and its main dimension, export scheme, file format, packaging, export type. */
public class ExportContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long rptSchemeId;
    private String mainDim;
    private Long exportSchemeId;
    private String exportSchemeNum;
    /**
     * Default format. startExportTask still falls back to xlsx when this is set to null.
     */
    private FileFormatEnum fileFormat = FileFormatEnum.XLSX;
    private Boolean needPackage = Boolean.FALSE;
    private ExportTypeEnum exportTypeEnum = ExportTypeEnum.REPORT;

    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    /**
     * Primitive overload. A call with a long literal such as setModelId(5L) binds here instead of
     * to the Long version.
     */
    public void setModelId(long modelId) { this.modelId = modelId; }
    public Long getRptSchemeId() { return rptSchemeId; }
    public void setRptSchemeId(Long rptSchemeId) { this.rptSchemeId = rptSchemeId; }
    public String getMainDim() { return mainDim; }
    public void setMainDim(String mainDim) { this.mainDim = mainDim; }
    public Long getExportSchemeId() { return exportSchemeId; }
    /**
     * Only a primitive setter exists, so passing a null Long throws NullPointerException on
     * unboxing. Until it is set, getExportSchemeId returns null.
     */
    public void setExportSchemeId(long exportSchemeId) { this.exportSchemeId = exportSchemeId; }
    public String getExportSchemeNum() { return exportSchemeNum; }
    public void setExportSchemeNum(String exportSchemeNum) { this.exportSchemeNum = exportSchemeNum; }
    public FileFormatEnum getFileFormat() { return fileFormat; }
    public void setFileFormat(FileFormatEnum fileFormat) { this.fileFormat = fileFormat; }
    /**
     * Tolerates null: a null stored through the boxed setter reads as false.
     */
    public boolean isNeedPackage() { return Boolean.TRUE.equals(needPackage); }
    public void setNeedPackage(Boolean needPackage) { this.needPackage = needPackage; }
    public void setNeedPackage(boolean needPackage) { this.needPackage = needPackage; }
    public ExportTypeEnum getExportTypeEnum() { return exportTypeEnum; }
    public void setExportTypeEnum(ExportTypeEnum exportTypeEnum) { this.exportTypeEnum = exportTypeEnum; }
}
