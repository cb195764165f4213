/*
 * Tests importing rows into business model 31 from Excel in three ways. The first is the data
 * import page opened from the data input list. The second is the row import dialog of a bill's
 * after page. The third runs EmrAdjImportTask directly. Every workbook starts with a header of
 * field numbers from HEAD, followed by string cells for each row. Results are checked against
 * emr_bm1data, which starts with two FY2024 M01 rows (E01 100, E02 250). Replace import goes
 * through the dimension replace dialog driven by replacePeriods, and those tests mark the period
 * members as stored so the member F7 lists them.
 */
package kd.epm.emr.formplugin.dataadjust;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.BILLS;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.MODEL;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.SCHEMES;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.script;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Data-adjust import: the data import page, the row import of a bill page and the import task. */
public class DataAdjustImportTest {

    /**
     * These are the field numbers of business model 31 (fields 51 to 54), and the array order
     * fixes the column order of every upload.
     */
    static final String[] HEAD = {"entity", "year", "period", "amount"};

    /** The step uploading an Excel file with a header of field numbers and the given rows into the page. */
    static String upload(String form, String[]... rows) {
        // all has one extra slot for the header. arraycopy shifts the data rows down by one, so
        // two rows give all[0] = HEAD, all[1] = rows[0] and all[2] = rows[1].
        String[][] all = new String[rows.length + 1][];
        all[0] = HEAD;
        System.arraycopy(rows, 0, all, 1, rows.length);
        return BaseData.upload("data.xlsx", form, all);
    }

    /** An Excel file with a header of field numbers and the given rows. */
    static byte[] excel(String[]... rows) throws IOException {
        // try-with-resources closes both the workbook and the stream. toByteArray runs inside the
        // block, after book.write has filled the stream.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = book.createSheet("data");
            // r goes up to rows.length inclusive because row 0 is the header. One data row gives r
            // = 0 for HEAD and r = 1 for rows[0].
            for (int r = 0; r <= rows.length; r++) {
                XSSFRow line = sheet.createRow(r);
                String[] cells = r == 0 ? HEAD : rows[r - 1];
                for (int c = 0; c < cells.length; c++) {
                    // Every cell is written as a string, amounts included, so "80.5" reaches the
                    // import as text.
                    line.createCell(c).setCellValue(cells[c]);
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    private static IFormView view(String formId) {
        IFormView found = null;
        // Scans every view of the current session and skips closed ones. found is overwritten on
        // each match, so the last open view of the form wins, and null is returned when none
        // exists.
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            // The cast to the platform's FormView is what gives access to isClosed.
            if (formId.equals(v.getFormShowParameter().getFormId()) && !((kd.bos.mvc.form.FormView) v).isClosed()) {
                found = v;
            }
        }
        return found;
    }

    /** Opens the data import page from the data input list, with the file uploaded. */
    private static Host openImport(String[]... rows) {
        // The default data has the model and both schemes but no bills.
        return openImport(MODEL + "," + SCHEMES, rows);
    }

    private static Host openImport(String data, String[]... rows) {
        // The steps set the model on the data input list, focus business model node 31, and click
        // bar_import, which opens the emr_data_import page.
        Host host = run(script(data, "emr_datainputlist", "\"model\": 1",
                "{\"set\": \"model\", \"value\": 1, \"form\": \"emr_datainputlist\"}, {\"node\": \"31\", \"on\": \"treeviewap\"},"
                        + "{\"item\": \"bar_import\", \"on\": \"toolbarap\", \"form\": \"emr_datainputlist\"}"));
        IFormView importView = view("emr_data_import");
        // The log is the assertion message, so a missing import page shows what the list emitted
        // instead.
        assertNotNull(text(host.getLines()), importView);
        host.step(upload("emr_data_import", rows));
        return host;
    }

    @Test
    public void importedRowsGoIntoTheBusinessModelWithTheSchemeValues() throws IOException {
        // Both rows are in FY2025, which keeps them apart from the two stored FY2024 rows when
        // queried.
        Host host = openImport(new String[]{"E01", "FY2025", "M02", "70"}, new String[]{"E02", "FY2025", "M01", "80.5"});
        // Import type "1" is the plain import. The replace tests use "2", which needs the
        // dimension replace dialog.
        List<String> lines = host.step("{\"set\": \"adjimporttype\", \"value\": \"1\", \"form\": \"emr_data_import\"}");
        // step returns a list, so addAll gathers the setting and the confirm lines into one log.
        lines.addAll(host.step("{\"click\": \"btnok\", \"form\": \"emr_data_import\"}"));
        assertNoException(host);
        assertTrue(text(lines), text(lines).contains("导入成功"));
        // scheme S2 fixes the entity to E02, so both rows land on E02
        List<DynamicObject> rows = QueryServiceHelper.query("emr_bm1data", "entity,period,amount",
                new QFilter("year", "=", "FY2025").toArray(), "period");
        // Sorting by period puts the M01 row (80.5) first and the M02 row (70) second.
        assertEquals(2, rows.size());
        assertEquals("E02", rows.get(0).getString("entity"));
        // compareTo ignores scale, so 80.5 equals 80.50 whatever scale the store keeps.
        assertEquals(0, new BigDecimal("80.5").compareTo(rows.get(0).getBigDecimal("amount")));
        assertEquals("E02", rows.get(1).getString("entity"));
    }

    @Test
    public void aRowWithAnUnknownMemberStopsTheImport() throws IOException {
        // The year tree holds only FY2024 and FY2025, so FY2099 cannot be resolved.
        Host host = openImport(new String[]{"E01", "FY2099", "M02", "70"});
        host.step("{\"set\": \"adjimporttype\", \"value\": \"1\", \"form\": \"emr_data_import\"}");
        List<String> lines = host.step("{\"click\": \"btnok\", \"form\": \"emr_data_import\"}");
        assertTrue(text(lines), text(lines).contains("Year成员FY2099不存在"));
        // The two stored rows are the only ones left, so the failing row stopped the import before
        // anything was written.
        assertEquals(2, QueryServiceHelper.query("emr_bm1data", "id", null).size());
    }

    @Test
    public void replaceImportAsksForTheDimensionsToReplace() throws IOException {
        // No dimension replace rows are set before btnok in this test.
        Host host = openImport(new String[]{"E01", "FY2025", "M02", "70"});
        host.step("{\"set\": \"adjimporttype\", \"value\": \"2\", \"form\": \"emr_data_import\"}");
        List<String> lines = host.step("{\"click\": \"btnok\", \"form\": \"emr_data_import\"}");
        assertTrue(text(lines), text(lines).contains("请选择需要替换的维度。"));
    }

    @Test
    public void replaceImportFirstDeletesTheStoredRowsOfTheReplacedMembers() throws IOException {
        // the period members are stored members, as the member F7 of the dimension replace dialog lists them
        Host host = openImport((MODEL + "," + SCHEMES).replace("\"parent\":301,", "\"parent\":301,\"storagetype\":\"1\","),
                new String[]{"E01", "FY2024", "M01", "7"}, new String[]{"E01", "FY2024", "M02", "8"});
        // the dimension replace dialog: field "period" (53) replaced for member M01 (302), picked in the member F7
        List<String> lines = replacePeriods(host, "302");
        // The lines hold both the confirm click and the Yes answer, as gathered by replacePeriods.
        assertTrue(text(lines), text(lines).contains("覆盖导入"));
        // the stored M01 rows (E01 100, E02 250) are replaced by the one imported M01 row; the M02 row is left out
        List<DynamicObject> rows = QueryServiceHelper.query("emr_bm1data", "entity,period,amount", null);
        // Stored rows 901 and 902 are both M01, so picking M01 deletes them and leaves just the
        // imported M01 row with amount 7.
        assertEquals(text(lines), 1, rows.size());
        assertEquals("M01", rows.get(0).getString("period"));
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(0).getBigDecimal("amount")));
    }

    @Test
    public void replaceImportOverSeveralMembersPickedInTheMemberF7() throws IOException {
        Host host = openImport((MODEL + "," + SCHEMES).replace("\"parent\":301,", "\"parent\":301,\"storagetype\":\"1\","),
                new String[]{"E01", "FY2025", "M01", "7"}, new String[]{"E01", "FY2025", "M02", "8"});
        // M01 and M02 both picked in the dialog's multi-select member F7: the stored M01 rows go, both imported rows come in
        replacePeriods(host, "302", "303");
        // Both stored rows are FY2024 M01 and M01 is picked, so they go. Only the two imported
        // FY2025 rows remain, sorted M01 then M02.
        List<DynamicObject> rows = QueryServiceHelper.query("emr_bm1data", "period", null, "period");
        assertEquals(2, rows.size());
        assertEquals("M02", rows.get(1).getString("period"));
    }

    @Test
    public void replaceImportKeepsTheRowsOfEarlierSheets() throws IOException {
        // The script is built here rather than with openImport because the upload is a two-sheet
        // workbook file, not the single sheet BaseData.upload builds.
        Host host = run(script((MODEL + "," + SCHEMES).replace("\"parent\":301,", "\"parent\":301,\"storagetype\":\"1\","),
                "emr_datainputlist", "\"model\": 1", "{\"set\": \"model\", \"value\": 1, \"form\": \"emr_datainputlist\"},"
                        + " {\"node\": \"31\", \"on\": \"treeviewap\"}, {\"item\": \"bar_import\", \"on\": \"toolbarap\", \"form\": \"emr_datainputlist\"}"));
        // a workbook of two sheets: the M01 row on the first, the M02 row on the second
        File file = BaseData.workbook("data", new String[][] {HEAD, {"E01", "FY2025", "M01", "7"}}, new String[][] {HEAD, {"E01", "FY2025", "M02", "8"}});
        // Backslashes in the path become forward slashes, so a Windows path does not break the
        // JSON string escaping.
        host.step("{\"upload\": \"data.xlsx\", \"path\": \"" + file.getPath().replace("\\", "/") + "\", \"form\": \"emr_data_import\"}");
        replacePeriods(host, "302", "303");
        // The file is removed only after replacePeriods, whose btnok and Yes answer run the import
        // that reads it.
        file.delete();
        // the second sheet's replace does not delete the M01 row the first sheet imported
        List<DynamicObject> rows = QueryServiceHelper.query("emr_bm1data", "period,amount", null, "period");
        assertEquals(2, rows.size());
        // Sorted by period, the first row is M01 with amount 7. It was imported from the first
        // sheet and survived the second sheet's replace of M01 and M02.
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(0).getBigDecimal("amount")));
    }

    /** Replace import with field "period" (53) replaced for the member nodes picked one after another in the member F7; answers Yes. */
    private static List<String> replacePeriods(Host host, String... nodes) {
        // Type "2" is the replace import, which needs the dimension rows set below.
        host.step("{\"set\": \"adjimporttype\", \"value\": \"2\", \"form\": \"emr_data_import\"}");
        // d closes a step and targets the dimension replace dialog, emr_dataadj_import_dim.
        String d = ", \"form\": \"emr_dataadj_import_dim\"}";
        // In order, these steps open the dialog from the import page, add an entry row, pick field
        // 53 (period) in the field picker, and click row 0's membername cell to open the member
        // F7.
        for (String step : new String[]{"{\"click\": \"dimreplace\", \"form\": \"emr_data_import\"}", "{\"item\": \"addrow\", \"on\": \"entrytoolbar\"" + d,
                "{\"pick\": [53]}", "{\"click\": \"membername\", \"row\": 0" + d}) {
            host.step(step);
        }
        // Each node is focused in the F7's left tree and then added, so several picks add up into
        // one multi-member selection.
        for (String node : nodes) {
            host.step("{\"node\": \"" + node + "\", \"on\": \"lefttree\"}");
            host.step("{\"click\": \"btn_add\"}");
        }
        // btn_sure closes the member F7 with the picked members, then btnok closes the dimension
        // dialog and returns the rows to the import page.
        host.step("{\"click\": \"btn_sure\"}");
        host.step("{\"click\": \"btnok\"" + d);
        // The import's btnok asks for confirmation, and the replace runs only after the Yes
        // answer, so the lines of both are kept.
        List<String> lines = host.step("{\"click\": \"btnok\", \"form\": \"emr_data_import\"}");
        lines.addAll(host.step("{\"answer\": \"Yes\", \"form\": \"emr_data_import\"}"));
        // Checked here so every replace test also fails on an exception in the dialog steps.
        assertNoException(host);
        return lines;
    }

    @Test
    public void rowImportAddsTheRowsToTheBillPage() throws IOException {
        // Bill 801 is opened with no steps. The bill page opens child views, and the after page
        // carries the custom param adjType "adjAfter".
        Host host = run(script(MODEL + "," + SCHEMES + "," + BILLS, "emr_datadbill", "\"model\": 1, \"bizmodel\": 31, \"pkId\": 801", ""));
        IFormView after = null;
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if ("adjAfter".equals(v.getFormShowParameter().getCustomParam("adjType"))) {
                after = v;
            }
        }
        assertNotNull(after);
        // The after page already holds the bill's rows, so the check later compares against this
        // count rather than a fixed number.
        int before = after.getModel().getEntryEntity("entryentity").size();
        // importentry on the after page's advcontoolbarap opens the emr_dataadj_import dialog.
        host.step("{\"item\": \"importentry\", \"on\": \"advcontoolbarap\"}");
        assertNotNull(text(host.getLines()), view("emr_dataadj_import"));
        host.step(upload("emr_dataadj_import", new String[]{"E02", "FY2024", "M02", "10"}, new String[]{"E02", "FY2025", "M01", "20"}));
        String lines = text(host.step("{\"click\": \"btnok\", \"form\": \"emr_dataadj_import\"}"));
        assertNoException(host);
        // the after page's message recounts the bill's totals
        assertTrue(lines, lines.contains("\"field\":\"adjaftercount\""));
        // The two uploaded rows are appended after the existing ones, so the first new row is at
        // index before.
        assertEquals(before + 2, after.getModel().getEntryEntity("entryentity").size());
        assertEquals("E02", after.getModel().getEntryEntity("entryentity").get(before).getString("f7value_entity"));
    }

    @Test
    public void theImportTaskImportsAFileInTheBackground() throws IOException {
        // This only resets the store and loads the model and schemes. The task below runs without
        // any form steps.
        run(script(MODEL + "," + SCHEMES, "emr_datainputlist", "\"model\": 1", ""));
        // The task reads its input from filePath, so the workbook bytes are written to a temporary
        // file first.
        File file = File.createTempFile("adj", ".xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(excel(new String[]{"E01", "FY2025", "M01", "5"}));
        }
        // Ids go in as Long values. Scheme 702 is the input scheme S2, and import type "1" is the
        // plain import.
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        params.put("bizModelId", 31L);
        params.put("schemeId", 702L);
        params.put("adjImportType", "1");
        params.put("filePath", file.getPath());
        new EmrAdjImportTask().execute(RequestContext.get(), params);
        // A null filter reads the one task log row, and its result text must report success=true.
        DynamicObject log = QueryServiceHelper.queryOne("epbs_importtask", "result", null);
        assertTrue(log.getString("result"), log.getString("result").contains("success=true"));
        // Only the one FY2025 row comes from the file, and the stored rows are all FY2024.
        assertEquals(1, QueryServiceHelper.query("emr_bm1data", "id", new QFilter("year", "=", "FY2025").toArray()).size());
        file.delete();
    }
}
