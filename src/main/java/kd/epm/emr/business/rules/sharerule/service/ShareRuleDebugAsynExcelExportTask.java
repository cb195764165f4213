/*
 * Runs as a scheduled task that writes the rows of an open form view's entryentity to a one-sheet
 * workbook in memory, then saves the bytes in the temp file cache. It always feeds back a taskinfo
 * payload holding a urls list and the stop flag. The list is empty when there is no view or no
 * rows. An IO failure instead ends the task with a KDException before any feedback is sent.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Exports the grid of a share rule debug page ("pageId") to an Excel file ("fileName"); the
 * download address comes back as taskinfo.data.urls. The totals row ("sumRow" = "true") is kept last.
 */
public class ShareRuleDebugAsynExcelExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The page id goes through String.valueOf, so a missing parameter is looked up as the text
        // "null".
        IFormView view = SessionManager.getCurrent().getView(String.valueOf(params.get("pageId")));
        JSONObject data = new JSONObject();
        List<String> urls = new ArrayList<>();
        // No view, or an empty entry, skips the workbook entirely, but still reports back.
        DynamicObjectCollection rows = view == null ? null : view.getModel().getEntryEntity("entryentity");
        if (rows != null && !rows.isEmpty()) {
            try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                XSSFSheet sheet = book.createSheet("data");
                List<String> columns = new ArrayList<>();
                // Columns come from the first row's keys alone, minus id and seq, so every row is
                // written in the first row's layout. A key that a later row lacks simply reads
                // through row.get.
                for (String key : rows.get(0).getValues().keySet()) {
                    if (!"id".equals(key) && !"seq".equals(key)) {
                        columns.add(key);
                    }
                }
                // Row 0 holds the field keys as headers, so data starts at row 1.
                XSSFRow head = sheet.createRow(0);
                for (int c = 0; c < columns.size(); c++) {
                    head.createCell(c).setCellValue(columns.get(c));
                }
                int r = 1;
                for (DynamicObject row : rows) {
                    // Checked before each row, so a stop request can take effect between rows
                    // rather than only at the end.
                    checkIsStop();
                    XSSFRow line = sheet.createRow(r++);
                    for (int c = 0; c < columns.size(); c++) {
                        Object v = row.get(columns.get(c));
                        // Every value is written as text through String.valueOf, so numbers and
                        // dates don't keep numeric cell types; null becomes empty text.
                        line.createCell(c).setCellValue(v == null ? "" : String.valueOf(v));
                    }
                }
                // The workbook must be written into the stream before toByteArray below, so both
                // stay inside the try, before the resources are closed.
                book.write(out);
                // A given fileName gets ".xlsx" appended; without one, a fixed default name is
                // used.
                String name = params.get("fileName") == null ? "sharerule_debug.xlsx" : params.get("fileName") + ".xlsx";
                urls.add(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, out.toByteArray(), 3600));
            } catch (IOException e) {
                // Only the message is kept, and the throw skips the feedback below, so the caller
                // gets no urls in that case.
                throw new KDException(e.getMessage());
            }
        }
        data.put("urls", urls);
        // The stop flag is reported even when rows were exported, next to the urls.
        data.put("isStop", isStop());
        JSONObject taskInfo = new JSONObject();
        taskInfo.put("data", data);
        Map<String, Object> custom = new HashMap<>();
        // The payload is nested as taskinfo, then data, then urls and isStop, and it is sent as
        // one JSON string under the taskinfo key.
        custom.put("taskinfo", taskInfo.toJSONString());
        feedbackCustomdata(custom);
    }
}
