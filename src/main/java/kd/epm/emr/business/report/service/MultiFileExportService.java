/*
 * Writes each file of an export task as an xlsx workbook in a temporary folder, saves a file row
 * for it, and then closes the task with counts and a status. exportReport walks the files in order
 * and calls write for each one. write fills one workbook sheet per sheet entry, taking each sheet
 * from sheetOf: a parsed copy of the cached template, refreshed with that entry's members. The
 * stop flag is passed to the progress callback with every percentage, so stop() or the callback
 * itself can end the loop before the next file.
 */
package kd.epm.emr.business.report.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.report.export.OneFileVO;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.impl.ReportDataRefreshServiceImpl;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.ExportTaskStatusEnum;
import kd.epm.emr.common.spread.sheet.Cell;

/**
 * Writes the files of an export task: each sheet is the template's sheet filled with the stored data
 * of its report members, saved as an xlsx file (a row of emr_export_file with its path). The result
 * holds the paths under "data", or a "message".
 */
public class MultiFileExportService {
    private final List<OneFileVO> files;
    /**
     * Receives the shared stop flag and the percent done after each file; it does nothing until
     * setProgress replaces it.
     */
    private BiConsumer<AtomicBoolean, Integer> progress = (s, p) -> { };
    private final AtomicBoolean stop = new AtomicBoolean(false);
    private final List<String> urls = new ArrayList<>();
    private int done;
    private int failed;
    /**
     * Holds only the last failure's message; each later failure overwrites it.
     */
    private String message;

    public MultiFileExportService(List<OneFileVO> files) {
        this.files = files;
    }

    public void setProgress(BiConsumer<AtomicBoolean, Integer> progress) {
        this.progress = progress;
    }

    public void exportReport() {
        // The task id comes from the first file, so all files are taken to belong to one task.
        // With no files it is 0 and the loop does not run.
        long taskId = files.isEmpty() ? 0L : files.get(0).getTaskId();
        for (OneFileVO f : files) {
            if (stop.get()) {
                break;
            }
            try {
                urls.add(write(f));
            } catch (IOException | RuntimeException e) {
                failed++;
                message = e.getMessage();
            }
            done++;
            // The percent uses integer division: with 3 files the calls report 33, 66 and 100. The
            // loop runs only when there are files, so the size is never 0 here.
            progress.accept(stop, done * 100 / files.size());
        }
        // A stopped export always ends as FAIL; otherwise SUCCESS needs every file written.
        ExportTaskHelper.finishTask(taskId, files.size(), files.size() - failed, stop.get() ? ExportTaskStatusEnum.FAIL
                : failed == 0 ? ExportTaskStatusEnum.SUCCESS : ExportTaskStatusEnum.FAIL, getExportReportDetail());
    }

    private String write(OneFileVO f) throws IOException {
        // Files go to <tmpdir>/emr-export/<taskId>, so all files of one task share a folder.
        File dir = new File(System.getProperty("java.io.tmpdir"), "emr-export" + File.separator + f.getTaskId());
        dir.mkdirs();
        File out = new File(dir, f.getFileName() + f.getFileFormat().getSuffix());
        // Both the workbook and the stream close when the block ends; the workbook is written only
        // after all its sheets are filled.
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = new FileOutputStream(out)) {
            for (OneFileVO.SheetVO s : f.getSheets()) {
                ISheetManager sm = sheetOf(f.getModelId(), s);
                XSSFSheet sheet = wb.createSheet(uniqueName(wb, s.getSheetName()));
                List<List<Cell>> table = sm.getSheet().getTable();
                for (int r = 0; r < table.size(); r++) {
                    XSSFRow row = sheet.createRow(r);
                    for (Cell c : table.get(r)) {
                        if (c != null && c.getValue() != null) {
                            Object v = c.getValue();
                            if (v instanceof Number) {
                                // The column comes from the cell itself, not from its place in the
                                // row list, so gaps in a row stay gaps in the sheet. Numbers go in
                                // as doubles and everything else as text.
                                row.createCell(c.getCol()).setCellValue(((Number) v).doubleValue());
                            } else {
                                row.createCell(c.getCol()).setCellValue(v.toString());
                            }
                        }
                    }
                }
            }
            wb.write(os);
        }
        // Reached only when the file was written without an exception, so a row is saved only for
        // a file that is on disk.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ExportTaskHelper.FILE_ENTITY);
        row.set("task", f.getTaskId());
        row.set("model", f.getModelId());
        row.set("name", out.getName());
        row.set("url", out.getAbsolutePath());
        row.set("filesource", ExportTaskHelper.getTaskType(f.getTaskId()));
        row.set("createtime", new Date());
        // Expires 7 days after creation: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
        row.set("expiretime", new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
        row.set("downloaded", false);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return out.getAbsolutePath();
    }

    private static String uniqueName(XSSFWorkbook wb, String name) {
        // Characters Excel forbids in sheet names become "_", and a null or empty name becomes
        // "Sheet"; Excel caps names at 31 characters.
        String base = name == null || name.isEmpty() ? "Sheet" : name.replaceAll("[\\\\/?*\\[\\]:]", "_");
        if (base.length() > 31) {
            base = base.substring(0, 31);
        }
        String n = base;
        // Appends 2, 3, … until the name is free, cutting the base so the result stays within 31
        // characters: a 31-character base used twice becomes its first 30 characters plus "2".
        for (int i = 2; wb.getSheet(n) != null; i++) {
            String suffix = String.valueOf(i);
            n = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
        }
        return n;
    }

    /** The template's sheet with the stored data of the sheet's members. */
    private static ISheetManager sheetOf(long modelId, OneFileVO.SheetVO s) {
        ITemplateModel<?> template = TemplateCacheHelper.get(modelId, s.getTemplateId());
        // Round-trips through JSON so the data filled in lands in a fresh sheet manager rather
        // than in the cached template's.
        ISheetManager sm = TemplateModelJSONUtil.parseSheetManager(TemplateModelJSONUtil.toJsonSheetManager(template.getSheetManager()));
        Long bizModelId = null;
        // The biz model of the first area that has one is used for the whole sheet; it is null
        // when no area has one.
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            if (a.getBizModelId() != null) {
                bizModelId = a.getBizModelId();
                break;
            }
        }
        ReportContext ctx = new ReportContext(modelId, bizModelId);
        ctx.setMainDimMemMap(new HashMap<>(s.getMembers()));
        new ReportDataRefreshServiceImpl(true, null).reflesh(sm, null, ctx);
        return sm;
    }

    /** "data": the written files; "message": why some failed. */
    public Map<String, Object> getExportResult() {
        Map<String, Object> m = new HashMap<>(4);
        if (!urls.isEmpty()) {
            m.put("data", new ArrayList<>(urls));
        }
        if (message != null) {
            m.put("message", message);
        }
        return m;
    }

    public String getExportReportDetail() {
        return ResManager.loadKDString("已导出%1$s/%2$s个文件，失败%3$s个。", "MultiFileExportService_0", "epm-emr-business",
                done, files.size(), failed);
    }

    public void stop() {
        stop.set(true);
    }
}
