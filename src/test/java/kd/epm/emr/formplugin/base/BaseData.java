/*
 * Supplies the shared data set and helpers for the form tests. MODEL is a JSON fragment of entity
 * tables, and script splices it with extra tables, a form id, params and steps into one script.
 * run clears the store and executes that script through Host. The remaining helpers build upload
 * steps and xlsx files, join Host output lines, and fail a test when any line reports an
 * exception.
 */
package kd.epm.emr.formplugin.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Assert;

import standin.Host;

/**
 * Shared data of the base-page tests: model M1 with the dimensions Entity, Year,
 * Period, Currency and Scenario and a few members each, business domain D1 and business model BM1.
 */
public final class BaseData {

    /**
     * A body fragment without braces so script can splice it into the data object. Dimensions 11
     * to 15 name their member tables through membermodel, members with parent 0 are roots, and
     * relation fields 51 and 52 point at dimensions 11 and 14. Field 53 is a metric with no
     * dimension.
     */
    public static final String MODEL = "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\", \"shownumber\": \"M1\", \"srcappnum\": \"emr\"}],"
            // the current user (id 1) manages the model
            + "\"epbs_modelmanager\": [{\"id\": 2, \"model\": 1, \"user\": 1}],"
            + "\"epbs_dimension\": ["
            + "{\"id\": 11, \"number\": \"Entity\", \"name\": \"Entity\", \"model\": 1, \"dseq\": 1, \"dimtype\": \"Entity\", \"membermodel\": \"emr_structofentity\", \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 61}, \"nonemembernumber\": \"NoEntity\"},"
            + "{\"id\": 12, \"number\": \"Year\", \"name\": \"Year\", \"model\": 1, \"dseq\": 2, \"dimtype\": \"Year\", \"membermodel\": \"epbs_fymembertree\", \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 62}},"
            + "{\"id\": 13, \"number\": \"Period\", \"name\": \"Period\", \"model\": 1, \"dseq\": 3, \"dimtype\": \"Period\", \"membermodel\": \"epbs_periodmembertree\", \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 63}},"
            + "{\"id\": 14, \"number\": \"Currency\", \"name\": \"Currency\", \"model\": 1, \"dseq\": 4, \"dimtype\": \"Currency\", \"membermodel\": \"epbs_currencymembertree\", \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 64}},"
            + "{\"id\": 15, \"number\": \"Scenario\", \"name\": \"Scenario\", \"model\": 1, \"dseq\": 5, \"dimtype\": \"Scenario\", \"membermodel\": \"epbs_scenariomembertree\", \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 65}}],"
            + "\"epbs_dimtype\": [{\"id\": 61, \"number\": \"Entity\", \"type\": \"Entity\", \"membertreemodel\": \"emr_structofentity\"},{\"id\": 62, \"number\": \"Year\", \"type\": \"Year\", \"membertreemodel\": \"epbs_fymembertree\"},{\"id\": 63, \"number\": \"Period\", \"type\": \"Period\", \"membertreemodel\": \"epbs_periodmembertree\"},{\"id\": 64, \"number\": \"Currency\", \"type\": \"Currency\", \"membertreemodel\": \"epbs_currencymembertree\"},{\"id\": 65, \"number\": \"Scenario\", \"type\": \"Scenario\", \"membertreemodel\": \"epbs_scenariomembertree\"}],"
            + "\"epbs_dimensionview\": [{\"id\": 41, \"number\": \"V1\", \"name\": \"Group view\", \"dimension\": 11, \"groupid\": 41, \"isgroup\": true, \"isconsolidation\": true}],"
            + "\"emr_structofentity\": ["
            + "{\"id\": 101, \"number\": \"Entity\", \"name\": \"All entities\", \"dimension\": 11, \"parent\": 0, \"view\": 41, \"model\": 1},"
            + "{\"id\": 102, \"number\": \"E01\", \"name\": \"Entity 01\", \"dimension\": 11, \"parent\": 101, \"view\": 41, \"model\": 1},"
            + "{\"id\": 103, \"number\": \"E02\", \"name\": \"Entity 02\", \"dimension\": 11, \"parent\": 101, \"view\": 41, \"model\": 1}],"
            + "\"epbs_fymembertree\": ["
            + "{\"id\": 201, \"number\": \"Year\", \"name\": \"Years\", \"dimension\": 12, \"parent\": 0, \"model\": 1},"
            + "{\"id\": 202, \"number\": \"FY2024\", \"name\": \"2024\", \"dimension\": 12, \"parent\": 201, \"model\": 1},"
            + "{\"id\": 203, \"number\": \"FY2025\", \"name\": \"2025\", \"dimension\": 12, \"parent\": 201, \"model\": 1}],"
            + "\"epbs_periodmembertree\": ["
            + "{\"id\": 301, \"number\": \"Period\", \"name\": \"Periods\", \"dimension\": 13, \"parent\": 0, \"model\": 1},"
            + "{\"id\": 302, \"number\": \"M01\", \"name\": \"January\", \"dimension\": 13, \"parent\": 301, \"model\": 1},"
            + "{\"id\": 303, \"number\": \"M02\", \"name\": \"February\", \"dimension\": 13, \"parent\": 301, \"model\": 1}],"
            + "\"epbs_currencymembertree\": ["
            + "{\"id\": 401, \"number\": \"Currency\", \"name\": \"Currencies\", \"dimension\": 14, \"parent\": 0, \"model\": 1},"
            + "{\"id\": 402, \"number\": \"CNY\", \"name\": \"Yuan\", \"dimension\": 14, \"parent\": 401, \"model\": 1},"
            + "{\"id\": 403, \"number\": \"USD\", \"name\": \"Dollar\", \"dimension\": 14, \"parent\": 401, \"model\": 1},"
            + "{\"id\": 404, \"number\": \"EUR\", \"name\": \"Euro\", \"dimension\": 14, \"parent\": 401, \"model\": 1}],"
            + "\"epbs_scenariomembertree\": ["
            + "{\"id\": 501, \"number\": \"Scenario\", \"name\": \"Scenarios\", \"dimension\": 15, \"parent\": 0, \"model\": 1},"
            + "{\"id\": 502, \"number\": \"Actual\", \"name\": \"Actual\", \"dimension\": 15, \"parent\": 501, \"model\": 1}],"
            + "\"emr_businessdomain\": [{\"id\": 21, \"number\": \"D1\", \"name\": \"Domain 1\", \"model\": 1, \"dimensions\": \"11,12,13,14,15\"}],"
            + "\"emr_bizmodel\": [{\"id\": 31, \"number\": \"BM1\", \"name\": \"Business model 1\", \"model\": 1, \"businessdomainid\": 21,"
            + " \"type\": \"2\", \"enable\": \"1\", \"dynformid\": \"emr_bm1data\"}],"
            + "\"emr_relationmodelentity\": ["
            + "{\"id\": 51, \"number\": \"entity\", \"name\": \"Entity\", \"bizmodel\": 31, \"dimension\": 11, \"dseq\": 1},"
            + "{\"id\": 52, \"number\": \"currency\", \"name\": \"Currency\", \"bizmodel\": 31, \"dimension\": 14, \"dseq\": 2},"
            + "{\"id\": 53, \"number\": \"amount\", \"name\": \"Amount\", \"bizmodel\": 31, \"ismetric\": true, \"dseq\": 3}]";

    /**
     * Holds only static members, so no instance is made.
     */
    private BaseData() {
    }

    /** A script: the shared data plus more entities ("extra" is a JSON object body, may be empty), the form, its params and steps. */
    public static String script(String extra, String form, String params, String steps) {
        // Extra is appended after a comma only when non-empty, and a null params or steps becomes
        // empty. For example, script("", "f", null, null) gives {"data": {MODEL}, "form": "f",
        // "params": {}, "steps": []}.
        return "{\"data\": {" + MODEL + (extra == null || extra.isEmpty() ? "" : "," + extra) + "}, \"form\": \"" + form
                + "\", \"params\": {" + (params == null ? "" : params) + "}, \"steps\": [" + (steps == null ? "" : steps) + "]}";
    }

    /** Runs a script on a fresh store. */
    public static Host run(String script) {
        // Resetting first keeps rows saved by an earlier test out of this run's store and queries.
        standin.Store.get().reset();
        return Host.run(script);
    }

    /** The step uploading a workbook of the rows (a sheet named after the file) into the upload control of the form. */
    public static String upload(String file, String form, String[]... rows) {
        // The true flag makes the fastjson object keep insertion order, so the step serializes as
        // upload, rows, form.
        com.alibaba.fastjson.JSONObject step = new com.alibaba.fastjson.JSONObject(true);
        step.put("upload", file);
        // The String[][] rows serialize as nested JSON arrays of text.
        step.put("rows", rows);
        step.put("form", form);
        return step.toJSONString();
    }

    /** A workbook file on disk of several sheets (named sheetName0, sheetName1, ...), each a list of rows of text cells. */
    public static File workbook(String sheetName, String[][]... sheets) throws IOException {
        // Created in the system temp directory with sheetName as prefix; the caller owns the
        // returned file.
        File file = File.createTempFile(sheetName, ".xlsx");
        // Try-with-resources closes both the workbook and the stream, also when writing fails.
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (int s = 0; s < sheets.length; s++) {
                // Sheets are named by index, so workbook("data", a, b) yields sheets data0 and
                // data1.
                XSSFSheet sheet = book.createSheet(sheetName + s);
                for (int r = 0; r < sheets[s].length; r++) {
                    XSSFRow line = sheet.createRow(r);
                    // Each row uses its own length, so rows may have different cell counts.
                    for (int c = 0; c < sheets[s][r].length; c++) {
                        line.createCell(c).setCellValue(sheets[s][r][c]);
                    }
                }
            }
            // The write happens inside the try so the stream is still open.
            book.write(out);
        }
        return file;
    }

    public static String text(List<String> lines) {
        // Joining the lines lets one contains check search the whole output.
        return String.join("\n", lines);
    }

    public static void assertNoException(Host host) {
        String all = text(host.getLines());
        // Output is matched as compact JSON with no spaces. The failure message is the full
        // output, so the exception shows in the report.
        Assert.assertFalse(all, all.contains("\"change\":\"exception\""));
    }
}
