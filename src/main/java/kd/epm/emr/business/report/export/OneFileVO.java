/*
 * Serializable description of one output file, built by ExportTaskHelper.startExportTask. Its
 * identity fields are fixed at construction; only the sheet list grows, through getSheets().add.
 * startExportTask keys files by name, so every sheet whose combination gives the same file name is
 * gathered into one instance.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.template.ReportRecordDimMember;

/** One file of an export task: its name and format, and its sheets (a template with the members of the report). */
public class OneFileVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long taskId;
    private final long modelId;
    private final String fileName;
    private final FileFormatEnum fileFormat;
    /**
     * getSheets hands out this mutable list directly, and that is the only way to add sheets.
     */
    private final List<SheetVO> sheets = new ArrayList<>();

    public OneFileVO(long taskId, long modelId, String fileName, FileFormatEnum fileFormat) {
        this.taskId = taskId;
        this.modelId = modelId;
        this.fileName = fileName;
        this.fileFormat = fileFormat;
    }

    public long getTaskId() { return taskId; }
    public long getModelId() { return modelId; }
    public String getFileName() { return fileName; }
    public FileFormatEnum getFileFormat() { return fileFormat; }
    public List<SheetVO> getSheets() { return sheets; }

    /** One sheet: the template, its sheet name and the member of each page/record dimension. */
    public static class SheetVO implements Serializable {
        private static final long serialVersionUID = 1L;
        private final long templateId;
        private final String sheetName;
        /**
         * Keyed by dimension number, with one entry for each dimension that had members in the
         * combination. The constructor stores the given map itself, not a copy.
         */
        private final java.util.Map<String, ReportRecordDimMember> members;

        public SheetVO(long templateId, String sheetName, java.util.Map<String, ReportRecordDimMember> members) {
            this.templateId = templateId;
            this.sheetName = sheetName;
            this.members = members;
        }

        public long getTemplateId() { return templateId; }
        public String getSheetName() { return sheetName; }
        public java.util.Map<String, ReportRecordDimMember> getMembers() { return members; }
    }
}
