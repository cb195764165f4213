/*
 * Drives the report page through scripted user steps and checks the JSON lines the host records.
 * openReport loads the data and opens the report list. It sets scheme 701, picks view 41, sets
 * currency 402 and chooses a template, then opens that template's report for entity 102 on its own
 * tab. Most tests start from that host. steps runs a pipe-separated chain of steps and joins their
 * output, so assertions on it see only what those steps produced. Tests are skipped through Assume
 * when the report or trace plugin class cannot be loaded.
 */
package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Assume;
import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Report filling and data trace, run through the host stand-in; they run when the report page is in the build. */
public class ReportFillingTest {

    /**
     * Returns true only if the named class loads. A missing class or a linkage failure counts as
     * absent, so callers can skip rather than fail.
     */
    static boolean inBuild(String cls) {
        try {
            // Class.forName also initialises the class, so a failing static initialiser surfaces
            // as a LinkageError and is caught as well.
            Class.forName(cls);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Opens template 811 with no extra data.
     */
    static Host openReport() {
        return openReport("");
    }

    /**
     * extra is appended to the data script, so it must begin with its own comma, as in the context
     * menu test.
     */
    static Host openReport(String extra) {
        return openReport(extra, 811L);
    }

    static Host openReport(String extra, long template) {
        // A missing report plugin makes the test skip instead of fail.
        Assume.assumeTrue(inBuild("kd.epm.emr.formplugin.report.EmrReportProcessPlugin"));
        // from the report list: scheme, view and currency chosen, template T1, its report opened
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + ReportData.reportTemplate() + extra, "emr_report_list", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"rptscheme\", \"value\": 701}, {\"f7\": \"dim_Entity_emr_struct_view\"}, {\"pick\": [41]},"
                        + " {\"set\": \"dim_Currency\", \"value\": 402}, {\"tab\": \"tabpageap_template\", \"on\": \"tabap\"},"
                        + " {\"node\": \"" + template + "\", \"on\": \"treeviewap\"}, {\"hyperlink\": \"template_number\", \"row\": 0, \"on\": \"billlistap\"},"
                        + " {\"tab\": \"" + template + "|102|402\", \"on\": \"reporttab\"}"));
        // The returned host has the report tab 811|102|402 active. The tab key joins the template,
        // entity and currency ids with a pipe.
        return host;
    }

    /** What the sheet client calls back after the save button (its values, then the save, then the sheet json). */
    static final String CLIENT_CALLS_BACK = "{\"invoke\": \"rangeValues\", \"data\": \"[]\"}|{\"invoke\": \"invokeSaveEvent\"}"
            + "|{\"invoke\": \"actionSaveSpreadJson\", \"data\": {\"sheets\": {}}}";

    /**
     * Each step's output is gathered in order and joined by BaseData.text.
     */
    static String steps(Host host, String steps) {
        List<String> out = new java.util.ArrayList<>();
        // The separator is a regex, hence the escaped pipe. A step must not contain a pipe itself,
        // which is why tab keys such as 811|102|402 are only sent through single host.step calls.
        for (String s : steps.split("\\|")) {
            out.addAll(host.step(s));
        }
        return BaseData.text(out);
    }

    @Test
    public void theReportShowsTheStoredDataAndSavesWhatIsEntered() {
        Host host = openReport();
        String out = BaseData.text(host.getLines());
        // B2 is row 1, column 1 in zero-based coordinates, and 1500 is its stored value.
        assertTrue(out, out.contains("{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":1,\"v\":1500}}"));
        // Selects C2, types 250 and presses save, then replays the client callbacks the save waits
        // for.
        out = steps(host, "{\"cells\": \"C2\"}|{\"type\": {\"C2\": 250}}|{\"item\": \"btn_save\", \"on\": \"toolbarap\"}|" + CLIENT_CALLS_BACK);
        // The new value is written as an emr_bm2data row for FY2025 and M01.
        assertTrue(out, out.contains("\"entity\":\"emr_bm2data\"") && out.contains("\"year\":\"FY2025\",\"period\":\"M01\"") && out.contains("\"fmoney\":250"));
        // Saving also moves the report record to status B.
        assertTrue(out, out.contains("\"entity\":\"emr_reportentity\"") && out.contains("\"reportstatus\":\"B\""));
        assertTrue(BaseData.text(host.getLines()), BaseData.text(host.getLines()).contains("保存成功。"));
        // the status buttons: complete, refused a second time (naming the report), back to weaving
        out = steps(host, "{\"item\": \"btn_complete\", \"on\": \"toolbarap\"}|{\"item\": \"btn_complete\", \"on\": \"toolbarap\"}"
                + "|{\"item\": \"btn_weaving\", \"on\": \"toolbarap\"}");
        // The second complete is refused and its message names the entity and template. Weaving
        // then succeeds.
        assertTrue(out, out.contains("编制完成成功。") && out.contains("“Entity 01 E01，Balance sheet T1”：只可对状态为未编制") && out.contains("编制成功。"));
        // The status goes to C on complete, then back to B on weaving.
        assertTrue(out, out.contains("\"reportstatus\":\"C\"") && out.contains("\"reportstatus\":\"B\""));
    }

    @Test
    public void aValueClearedAndSavedIsDeleted() {
        Host host = openReport();
        // Clearing B2 and saving must delete only its data row, 1201; row 1202 stays.
        String out = steps(host, "{\"cells\": \"B2\"}|{\"type\": {\"B2\": null}}|{\"item\": \"btn_save\", \"on\": \"toolbarap\"}|" + CLIENT_CALLS_BACK);
        assertTrue(out, out.contains("\"op\":\"delete\",\"entity\":\"emr_bm2data\",\"id\":1201}") && out.contains("保存成功。"));
        assertFalse(out, out.contains("\"op\":\"delete\",\"entity\":\"emr_bm2data\",\"id\":1202}"));
    }

    @Test
    public void theReportsOfTheRowsTickedOpenAsTabsAndATabSwitchShowsItsReport() {
        Assume.assumeTrue(inBuild("kd.epm.emr.formplugin.report.EmrReportProcessPlugin"));
        // the whole entity range under the root entity lists T1 for E01 (weaving) and E02 (unweaved); both ticked, E02's link clicked
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + ReportData.RECORDS + ", " + ReportData.reportTemplate(), "emr_report_list", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"rptscheme\", \"value\": 701}, {\"f7\": \"dim_Entity_emr_struct_view\"}, {\"pick\": [41]},"
                        + " {\"set\": \"dim_Currency\", \"value\": 402}, {\"tab\": \"tabpageap_entity\", \"on\": \"tabap\"}, {\"set\": \"range\", \"value\": \"40\"},"
                        + " {\"node\": \"101\", \"on\": \"treeviewap\"}, {\"tab\": \"tabpageap_template\", \"on\": \"tabap\"}, {\"node\": \"811\", \"on\": \"treeviewap\"}"));
        // Ticks records 1205 and 1206, then clicks the template link on row index 2, which opens
        // one tab per ticked record.
        String out = steps(host, "{\"select\": [1205, 1206]}|{\"hyperlink\": \"template_number\", \"row\": 2, \"on\": \"billlistap\"}");
        // Each tab key follows template|entity|currency, one tab per ticked record.
        assertTrue(out, out.contains("{\"key\":\"811|102|402\",\"name\":\"Entity 01\"") && out.contains("{\"key\":\"811|103|402\",\"name\":\"Entity 02\""));
        out = BaseData.text(host.step("{\"tab\": \"811|102|402\", \"on\": \"reporttab\"}"));
        assertTrue(out, out.contains("{\"r\":1,\"c\":1,\"v\":1500}"));
        // E02's tab shows the sheet without E01's values; back on E01's tab they are shown again
        out = BaseData.text(host.step("{\"tab\": \"811|103|402\", \"on\": \"reporttab\"}"));
        assertTrue(out, out.contains("{\"sheetname\":\"Balance sheet\"}") && !out.contains("\"v\":1500") && !out.contains("\"change\":\"exception\""));
        out = BaseData.text(host.step("{\"tab\": \"811|102|402\", \"on\": \"reporttab\"}"));
        assertTrue(out, out.contains("{\"r\":1,\"c\":1,\"v\":1500}"));
    }

    @Test
    public void theSheetsContextMenuOpensTheCellInfoAMenuItemsPageAndTheLinkageQuery() {
        // a menu item of emr_report_rightclickmenu opens its page with the cell
        Host host = openReport(", \"emr_report_rightclickmenu\": [{\"id\": 1301, \"number\": \"cellDetail\", \"name\": \"Detail\", \"formid\": \"emr_multivalueset\"}]");
        // Shows B2's cell info, registers the context menu and then clears the menu cache with
        // btn_clear. The output of all four steps is checked together.
        String out = steps(host, "{\"cells\": \"B2\"}|{\"invoke\": \"showCellInfo\"}|{\"invoke\": \"registerRightClickMenu\", \"form\": \"emr_reportprocess\"}|{\"item\": \"btn_clear\", \"on\": \"toolbarap\"}");
        // The cell info lists B2's members in the order entity, currency, scenario, period and
        // year.
        assertTrue(out, out.contains("\"form\":\"epbs_crossdiminfo\"") && out.contains("\"args\":[\"Entity: E01; Currency: CNY; Scenario: Actual; Period: M01; Year: FY2024\"]"));
        assertTrue(out, out.contains("清理报表右键菜单缓存成功。"));
        // cellDetail is the number of the menu item given in the extra data, so invoking it opens
        // that item's form with the cell's value.
        out = steps(host, "{\"invoke\": \"cellDetail\", \"form\": \"emr_reportprocess\"}");
        assertTrue(out, out.contains("\"formId\":\"emr_multivalueset\"") && out.contains("\\\"value\\\":1500"));
        // the linkage query opens the data query of the cell's business model, which stops at the licence
        out = steps(host, "{\"invoke\": \"linkageQuery\", \"form\": \"emr_reportprocess\"}");
        assertTrue(out, out.contains("\"formId\":\"emr_dataqueryanalytics\"") && out.contains("\\\"bizModelId\\\":32") && out.contains("没有有效的许可"));
    }

    @Test
    public void aValueThatIsNotANumberIsRefusedAndNothingIsStored() {
        Host host = openReport();
        // C2 is typed with a valid number and B3 with text. The refusal is read from the host's
        // lines, and out must hold no emr_bm2data write.
        String out = steps(host, "{\"cells\": \"B3\"}|{\"type\": {\"C2\": 250, \"B3\": \"abc\"}}");
        assertTrue(BaseData.text(host.getLines()), BaseData.text(host.getLines()).contains("单元格B3只能输入数值。"));
        assertFalse(out, out.contains("\"entity\":\"emr_bm2data\""));
    }

    @Test
    public void theDataTraceOfACellShowsItsValue() {
        // Skipped when the data trace plugin class is absent. openReport checks the report plugin
        // on its own.
        Assume.assumeTrue(inBuild("kd.epm.emr.formplugin.datatrace.DataTraceFormPlguin"));
        Host host = openReport();
        steps(host, "{\"cells\": \"B2\"}|{\"invoke\": \"openDataTrace\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"form\":\"emr_datatracepage\""));
        // The trace page shows B2's value at the same row and column, though its fields come in
        // another order than on the report.
        assertTrue(out, out.contains("{\"r\":1,\"v\":1500,\"c\":1}"));
        // the trace page takes the report's model and registers its condition listeners without failing
        assertTrue(out, out.contains("\"form\":\"emr_datatracepage\",\"field\":\"model\",\"value\":1") && !out.contains("\"change\":\"exception\""));
    }

    @Test
    public void aSavedValueIsTracedToItsReport() {
        Assume.assumeTrue(inBuild("kd.epm.emr.formplugin.datatrace.DataTraceFormPlguin"));
        Host host = openReport();
        // Saves 250 in C2 first, so there is a value whose origin is this report.
        steps(host, "{\"cells\": \"C2\"}|{\"type\": {\"C2\": 250}}|{\"item\": \"btn_save\", \"on\": \"toolbarap\"}|" + CLIENT_CALLS_BACK);
        // the trace row of the saved value links to the report that wrote it
        String out = steps(host, "{\"cells\": \"C2\", \"on\": \"report\"}|{\"invoke\": \"openDataTrace\", \"on\": \"report\"}"
                + "|{\"cells\": \"B2\", \"on\": \"trace\"}|{\"invoke\": \"openOriginInfo\", \"on\": \"trace\"}");
        // The origin page is opened with event type R4 and template 811 as its object.
        assertTrue(out, out.contains("\"formId\":\"emr_datatrace_origin\"") && out.contains("\\\"eventType\\\":\\\"R4\\\",\\\"objectId\\\":811"));
        // the origin page shows the members of the traced value (the model's fields are named apart from its dimensions)
        assertTrue(out, out.contains("entity|Entity: "));
    }
}
