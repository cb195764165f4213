/*
 * Exercises the batch export page emr_rptbatchexport, the export task list, the export scheme
 * pages and the file name rule page. Each is driven by a BaseData script over ReportData's
 * schemes, templates and export scheme 951. The tests join the host's output lines into one text
 * and match JSON fragments in it, such as job forms, inserted rows, download actions and tips. Two
 * tests also open the downloaded workbook with Apache POI to count its sheets. A step that carries
 * a form key acts on a page opened by an earlier step, so the order of steps in each script
 * matters.
 */
package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Batch export of reports and the export task and file lists, run through the host stand-in. */
public class ReportBatchExportTest {

    @Test
    public void anExportSchemeExportsEachTemplateForEachMemberAndTheFilesAreDownloaded() {
        String data = ReportData.SCHEMES + ", " + ReportData.templates() + ", " + ReportData.exportScheme();
        // The first export has no scheme chosen and is refused. Setting report scheme 701 and
        // export scheme 951 then lets the second export start an EmrReportExportTask job.
        Host host = BaseData.run(BaseData.script(data, "emr_rptbatchexport", "\"KEY_MODEL_ID\": 1",
                "{\"item\": \"bar_export\", \"on\": \"toolbarap\"}, {\"set\": \"rptscheme\", \"value\": 701}, {\"set\": \"exportscheme\", \"value\": 951},"
                        + "{\"item\": \"bar_export\", \"on\": \"toolbarap\"}"));
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"formId\":\"bos_jobform\"") && out.contains("EmrReportExportTask"));
        // Four files come from two templates times two entities. Each file name is the template
        // name, the entity and the currency joined by underscores, for example Balance sheet, E01
        // and CNY.
        for (String f : new String[] {"Balance sheet_E01_CNY.xlsx", "Balance sheet_E02_CNY.xlsx", "Income statement_E01_CNY.xlsx", "Income statement_E02_CNY.xlsx"}) {
            assertTrue(out, out.contains("\"entity\":\"emr_export_file\"") && out.contains("\"name\":\"" + f + "\""));
            // With (?s) the regex may span line breaks. It requires a download action whose param
            // ends in this file name.
            assertTrue(out, out.matches("(?s).*\"action\":\"download\",\"param\":\"[^\"]*" + f + "\".*"));
        }
        assertTrue(out, out.contains("批量导出成功"));
    }

    @Test
    public void withoutTemplatesNothingIsExported() {
        String data = ReportData.SCHEMES + ", " + ReportData.templates() + ", " + ReportData.exportScheme();
        // Only the export button is pressed, with no report scheme set, so nothing is chosen to
        // export.
        Host host = BaseData.run(BaseData.script(data, "emr_rptbatchexport", "\"KEY_MODEL_ID\": 1", "{\"item\": \"bar_export\", \"on\": \"toolbarap\"}"));
        String out = BaseData.text(host.getLines());
        // Either tip is accepted: the general prompt to choose, or the one about dimension member
        // ranges left unselected.
        assertTrue(out, out.contains("请选择") || out.contains("维度成员范围存在未选择项"));
        assertFalse(out, out.contains("\"entity\":\"emr_export_file\""));
    }

    @Test
    public void theTaskListShowsDetailsStopsTasksAndItsFilesAreDownloaded() throws Exception {
        // Two real one-byte files in a temp directory give the file rows paths that exist, so
        // downloading and packaging have something to read.
        File dir = Files.createTempDirectory("emrfiles").toFile();
        File a = new File(dir, "A.xlsx");
        File b = new File(dir, "B.xlsx");
        Files.write(a.toPath(), new byte[] {1});
        Files.write(b.toPath(), new byte[] {2});
        // Task 961 has status 1 and reports two exported files. Task 962 has status 0 and is the
        // one stopped below. File 971's expire time is already past, while 972's lies far ahead.
        String data = "\"emr_export_tasklist\": [{\"id\": 961, \"model\": 1, \"type\": \"1\", \"userid\": 1, \"status\": \"1\", \"exportsnapshot\": \"2 templates\","
                + " \"exportresult\": \"2 files exported\", \"completereport\": 2, \"successreport\": 2},"
                + " {\"id\": 962, \"model\": 1, \"type\": \"1\", \"userid\": 1, \"status\": \"0\", \"exportsnapshot\": \"1 template\", \"completereport\": 0, \"successreport\": 0}],"
                + " \"emr_export_file\": [{\"id\": 971, \"task\": 961, \"model\": 1, \"filesource\": \"1\", \"name\": \"A.xlsx\", \"url\": \"" + a.getPath() + "\", \"downloaded\": false, \"expiretime\": \"2000-01-01\"},"
                + " {\"id\": 972, \"task\": 961, \"model\": 1, \"filesource\": \"1\", \"name\": \"B.xlsx\", \"url\": \"" + b.getPath() + "\", \"downloaded\": false, \"expiretime\": \"2099-01-01\"}]";
        // The steps run in this order: detail with nothing selected gives a tip, then detail for
        // 961, then stop 962. After that, 961's files are downloaded twice, and finally file 972
        // is package-downloaded from billlistap.
        Host host = BaseData.run(BaseData.script(data, "emr_export_tasklist", "\"model\": 1, \"filesource\": \"1\"",
                "{\"item\": \"btn_logdetail\", \"on\": \"toolbarap\"}, {\"select\": [961]}, {\"item\": \"btn_logdetail\", \"on\": \"toolbarap\"},"
                        + "{\"select\": [962]}, {\"item\": \"btn_stop\", \"on\": \"toolbarap\"}, {\"select\": [961]}, {\"item\": \"btn_download\", \"on\": \"toolbarap\"},"
                        + "{\"item\": \"btn_download\", \"on\": \"toolbarap\"}, {\"select\": [972], \"on\": \"billlistap\"}, {\"item\": \"btn_packagedown\", \"on\": \"toolbarap\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("请选择操作数据行。"));
        assertTrue(out, out.contains("\"exportsnapshot\":\"2 templates\",\"exportresult\":\"2 files exported\""));
        assertTrue(out, out.contains("\"form\":\"emr_export_detail\",\"field\":\"exportresult\",\"value\":\"2 files exported\""));
        // Stopping task 962 rewrites its row with status 2.
        assertTrue(out, out.contains("\"id\":962,\"row\":{\"id\":962,\"type\":\"1\",\"status\":\"2\""));
        assertTrue(out, out.contains("已删除失效的文件下载链接。"));
        // Downloading removes the expired file 971, with a tip and a delete of its emr_export_file
        // row.
        assertTrue(out, out.contains("\"op\":\"delete\",\"entity\":\"emr_export_file\",\"id\":971"));
        // The package download produces a zip, and the file row is then written with downloaded
        // true.
        assertTrue(out, out.contains("\"action\":\"download\",\"param\":\"") && out.contains(".zip\""));
        assertTrue(out, out.contains("\"downloaded\":true"));
    }

    @Test
    public void savingTheSettingsAsANewSchemeStoresItAndTheSameNumberIsRefusedNextTime() {
        String data = ReportData.SCHEMES + ", " + ReportData.templates() + ", " + ReportData.exportScheme();
        // Save-as fills the emr_export_scheme page with number ES2, a localized name and
        // description, and accesscontrol 0, then saves. The script runs it twice so that the
        // second round meets the duplicate number.
        String saveAs = "{\"item\": \"bar_schemasaveas\", \"on\": \"toolbarap\"}, {\"set\": \"number\", \"value\": \"ES2\", \"form\": \"emr_export_scheme\"},"
                + "{\"set\": \"name\", \"value\": {\"zh_CN\": \"Saved scheme\"}}, {\"set\": \"accesscontrol\", \"value\": \"0\"},"
                + "{\"set\": \"description\", \"value\": {\"zh_CN\": \"Both entities\"}}, {\"op\": \"save\"}";
        Host host = BaseData.run(BaseData.script(data, "emr_rptbatchexport", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"rptscheme\", \"value\": 701}, " + saveAs + ", " + saveAs));
        String out = BaseData.text(host.getLines());
        assertFalse(out, out.contains("ReportBatchExportSavePlugin.afterDoOperation"));
        // The first save inserts an emr_export_scheme row with creator 1, number ES2 and the
        // localized name.
        assertTrue(out, out.matches("(?s).*\"entity\":\"emr_export_scheme\",\"id\":\\d+,\"row\":\\{\"creator\":1,\"number\":\"ES2\",\"name\":\\{\"zh_CN\":\"Saved scheme\"\\}.*"));
        assertTrue(out, out.contains("方案另存成功。"));
        // Cutting the output at the last save-as click keeps only what the second round produced.
        String second = out.substring(out.lastIndexOf("\"item\":\"bar_schemasaveas\""));
        // The second save is cancelled with the duplicate-number tip, and no further
        // emr_export_scheme row is inserted.
        assertTrue(second, second.contains("方案编码存在重复，请重新输入。") && second.contains("\"key\":\"save\",\"cancelled\":true"));
        assertFalse(second, second.contains("\"op\":\"insert\",\"entity\":\"emr_export_scheme\""));
    }

    @Test
    public void theFileNameRulePageReturnsTheRuleBuiltFromADimensionPropertyAndTheConnector() {
        String data = ReportData.SCHEMES + ", " + ReportData.templates() + ", " + ReportData.exportScheme();
        // Opens the rule page from fileclick, picks dimension node 11 (Entity) in dimtree, clicks
        // property row 1 and sets connector 2 before confirming.
        Host host = BaseData.run(BaseData.script(data, "emr_rptbatchexport", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"rptscheme\", \"value\": 701}, {\"click\": \"fileclick\"}, {\"node\": \"11\", \"on\": \"dimtree\"},"
                        + "{\"rowClick\": 1, \"on\": \"propertyentity\"}, {\"set\": \"connector\", \"value\": \"2\"}, {\"click\": \"btnok\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // The return line of emr_filename_rule carries the built rule in its data object.
        String ret = host.getLines().stream().filter(l -> l.contains("\"change\":\"return\",\"form\":\"emr_filename_rule\"")).findFirst().orElse(null);
        assertTrue(out, ret != null);
        JSONObject back = JSON.parseObject(ret).getJSONObject("data");
        assertEquals("2", back.getString("connector"));
        // The preview joins the report part and the Entity part with a hyphen, which is the joiner
        // that connector 2 produced here.
        assertEquals("报表.名称-Entity名称", back.getString("preview"));
        // rules is a Base64-serialized list of EmrPropertyEntry. It holds one entry, and that
        // entry refers to dimension Entity.
        List<EmrPropertyEntry> rules = SerializationUtils.deSerializeFromBase64(back.getString("rules"));
        assertEquals(1, rules.size());
        assertEquals("Entity", rules.get(0).getRefDimNumber());
        // Back on the export page, fileclick's text is set to the rule's label for the Entity
        // property.
        assertTrue(out, out.contains("\"key\":\"fileclick\",\"method\":\"setText\",\"args\":[\"Entity.名称\"]"));
    }

    @Test
    public void aSchemeRenamedOnTheSchemeListKeepsItsSettingsAndOncePickedStaysInTheFieldAndExports() {
        String data = ReportData.SCHEMES + ", " + ReportData.templates() + ", " + ReportData.exportScheme();
        // Opens the exportscheme F7 list, updates 951 and renames it, saves, picks 951 back into
        // the field, and exports on the original page.
        Host host = BaseData.run(BaseData.script(data, "emr_rptbatchexport", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"rptscheme\", \"value\": 701}, {\"f7\": \"exportscheme\"}, {\"select\": [951], \"form\": \"emr_export_schemelist\"},"
                        + "{\"op\": \"update\", \"form\": \"emr_export_schemelist\"}, {\"set\": \"name\", \"value\": {\"zh_CN\": \"Renamed\"}, \"form\": \"emr_export_scheme\"},"
                        + "{\"op\": \"save\", \"form\": \"emr_export_scheme\"}, {\"pick\": [951]}, {\"item\": \"bar_export\", \"on\": \"toolbarap\", \"form\": \"emr_rptbatchexport\"}"));
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("方案修改成功。") && out.contains("\"name\":{\"zh_CN\":\"Renamed\"}"));
        // The last output line that sets exportscheme on emr_rptbatchexport must still hold 951
        // after the rename.
        String field = host.getLines().stream().filter(l -> l.contains("\"form\":\"emr_rptbatchexport\",\"field\":\"exportscheme\"")).reduce((a, b) -> b).orElse("");
        assertTrue(out, field.contains("\"value\":951"));
        // The renamed scheme still exports E02's balance sheet, so its stored settings survived
        // the save.
        assertTrue(out, out.contains("\"name\":\"Balance sheet_E02_CNY.xlsx\"") && out.contains("批量导出成功"));
    }

    @Test
    public void theExportSchemeF7ListsTheSchemesOnTheirListWhichDeletesOne() {
        String data = ReportData.SCHEMES + ", " + ReportData.templates() + ", " + ReportData.exportScheme();
        // Deleting 951 from the scheme list asks for confirmation, and the answer is Yes.
        Host host = BaseData.run(BaseData.script(data, "emr_rptbatchexport", "\"KEY_MODEL_ID\": 1",
                "{\"f7\": \"exportscheme\"}, {\"select\": [951], \"form\": \"emr_export_schemelist\"},"
                        + "{\"op\": \"delete\", \"form\": \"emr_export_schemelist\"}, {\"answer\": \"Yes\"}"));
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("RptBatchExportSchemeListPlugin") && out.contains("方案删除成功。")
                && out.contains("\"op\":\"delete\",\"entity\":\"emr_export_scheme\",\"id\":951"));
    }

    @Test
    public void thePageMemberPageShowsATemplatesPageDimensionsAndTheMembersPickedForOneAreExportedASheetEach() throws Exception {
        // Scheme 702 with template 811 from reportTemplate pages by Entity and Currency.
        // filtermember opens the page member page, and row 1 (Currency) gets members 402 and 403
        // from the member F8. btn_confirm then returns these members before the export runs.
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + ReportData.reportTemplate(), "emr_rptbatchexport", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"rptscheme\", \"value\": 702}, {\"click\": \"labeladd\"}, {\"pick\": [811]}, {\"click\": \"filtermember\", \"form\": \"emr_rptbatchexport\"},"
                        + "{\"select\": [1], \"on\": \"entryentity\"}, {\"click\": \"member\"}, {\"node\": \"402\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"},"
                        + "{\"node\": \"403\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"}, {\"click\": \"btn_confirm\", \"form\": \"emr_exportpagememsetting\"},"
                        + "{\"item\": \"bar_export\", \"on\": \"toolbarap\", \"form\": \"emr_rptbatchexport\"}"));
        String out = BaseData.text(host.getLines());
        // Each page dimension row is keyed by business model and dimension, such as BM2!Entity.
        // Entity is left with no member.
        assertTrue(out, out.contains("\"entry\":\"entryentity\",\"rows\":[{\"dim\":\"Entity\",\"mergepagekey\":\"BM2!Entity\",\"member\":\"\"},{\"dim\":\"Currency\""));
        // Currency lists the names of the picked members, Yuan and Dollar, joined by a comma.
        assertTrue(out, out.contains("{\"dim\":\"Currency\",\"mergepagekey\":\"BM2!Currency\",\"member\":\"Yuan,Dollar\"}"));
        // The param of the first download action is the path of the exported workbook.
        String file = JSON.parseObject(host.getLines().stream().filter(l -> l.contains("\"action\":\"download\"")).findFirst().orElse("{}")).getString("param");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new File(file))) {
            // Two Currency members give one sheet each, so the workbook has two sheets.
            assertEquals(2, wb.getNumberOfSheets());
        }
    }

    @Test
    public void theMembersSetBeforeReopenOnThePageMemberPageAndAPickedSchemeBringsItsOwn() throws Exception {
        // A step template that sets Currency's page member to the single tree node filled in for
        // %s by String.format, then confirms the F8 and the page member page.
        String member = "{\"click\": \"filtermember\", \"form\": \"emr_rptbatchexport\"}, {\"select\": [1], \"on\": \"entryentity\"}, {\"click\": \"member\"},"
                + " {\"node\": \"%s\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"}, {\"click\": \"btn_confirm\", \"form\": \"emr_exportpagememsetting\"}, ";
        // Sets Yuan (402) and saves the settings as scheme XP1, which is given id 1203. It then
        // sets Dollar (403), clears exportscheme and picks 1203 again. Finally it exports and
        // reopens the page member page.
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + ReportData.reportTemplate(), "emr_rptbatchexport", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"rptscheme\", \"value\": 702}, {\"click\": \"labeladd\"}, {\"pick\": [811]}, " + String.format(member, "402")
                        + "{\"item\": \"bar_schemasaveas\", \"on\": \"toolbarap\"}, {\"set\": \"number\", \"value\": \"XP1\", \"form\": \"emr_export_scheme\"},"
                        + " {\"set\": \"name\", \"value\": {\"zh_CN\": \"Yuan only\"}}, {\"set\": \"accesscontrol\", \"value\": \"0\"}, {\"op\": \"save\"}, "
                        + String.format(member, "403") + "{\"set\": \"exportscheme\", \"value\": null}, {\"f7\": \"exportscheme\", \"form\": \"emr_rptbatchexport\"}, {\"pick\": [1203]},"
                        + " {\"item\": \"bar_export\", \"on\": \"toolbarap\", \"form\": \"emr_rptbatchexport\"}, {\"click\": \"filtermember\", \"form\": \"emr_rptbatchexport\"}"));
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"entity\":\"emr_export_scheme\",\"id\":1203,\"row\":{\"creator\":1,\"number\":\"XP1\""));
        // The page member page, reopened after Yuan was set, must show Yuan both in its own entry
        // and in the member F8's entry.
        String reopened = out.substring(out.indexOf("\"n\":16,"));
        assertTrue(reopened, reopened.contains("{\"dim\":\"Currency\",\"mergepagekey\":\"BM2!Currency\",\"member\":\"Yuan\"}"));
        assertTrue(reopened, reopened.contains("\"form\":\"epbs_memberf8\",\"entry\":\"entryentity\",\"rows\":[{\"number\":\"CNY\",\"name\":\"Yuan\""));
        // After scheme 1203 is picked, the last reopen shows Yuan again and not Dollar, even
        // though Dollar was set later.
        String picked = out.substring(out.lastIndexOf("\"click\":\"filtermember\""));
        assertTrue(picked, picked.contains("{\"dim\":\"Currency\",\"mergepagekey\":\"BM2!Currency\",\"member\":\"Yuan\"}"));
        String file = JSON.parseObject(host.getLines().stream().filter(l -> l.contains("\"action\":\"download\"")).reduce((a, b) -> b).orElse("{}")).getString("param");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new File(file))) {
            // The last export has one sheet, for Yuan alone.
            assertEquals(1, wb.getNumberOfSheets());
        }
    }
}
