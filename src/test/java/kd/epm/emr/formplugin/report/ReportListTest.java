/*
 * Tests the report list after filtering it step by step, and counts its rows through the
 * billlistap control. filteredList loads schemes, templates and records, sets scheme 701, picks
 * view 41 through the entity F7, sets currency 402 and selects template 811 on the template tab.
 * Each test starts from that state. The first test then walks the status buttons and the weaving
 * and all boxes. It opens the report and inspects the parameters handed to emr_reportprocess,
 * including the serialized postman.
 */
package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;

/** The report list (emr_report_list) filtered by scheme, entity view, currency, template and status, and a report opened from it. */
public class ReportListTest {

    /**
     * Counts every row the list holds now, read from the control instead of the recorded output,
     * so it reflects each filter change.
     */
    private static int rows(Host host) {
        return ((BillList) host.getView().getControl("billlistap")).getCurrentListAllRowCollection().size();
    }

    /** The report list of scheme S1 filtered to entity E01 (picked), currency CNY (typed) and template T1 (its tree node). */
    private static Host filteredList() {
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + ReportData.templates() + ", " + ReportData.RECORDS,
                "emr_report_list", "\"KEY_MODEL_ID\": 1", "{\"set\": \"rptscheme\", \"value\": 701}"));
        // pick answers the F7 opened in the step just before it, so these two steps keep their
        // order.
        host.step("{\"f7\": \"dim_Entity_emr_struct_view\"}");
        host.step("{\"pick\": [41]}");
        host.step("{\"set\": \"dim_Currency\", \"value\": 402}");
        // The template tab is selected before node 811, so the node click is read on the template
        // tree.
        host.step("{\"tab\": \"tabpageap_template\", \"on\": \"tabap\"}");
        host.step("{\"node\": \"811\", \"on\": \"treeviewap\"}");
        return host;
    }

    @Test
    public void theFilteredListShowsTheReportOfTheTemplateAndOpensIt() {
        Host host = filteredList();
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // T1 of S1 for E01/CNY: record 1101 (weaving); E02's record is T2's and 1103 is S2's
        assertEquals(out, 1, rows(host));
        assertTrue(out, out.contains("\"template\":811,\"maindimmem\":102,\"dim1\":402,\"report\":1101,\"reportstatus\":\"B\""));
        // The weaving label shows the count of weaving reports, here one.
        assertTrue(out, out.contains("\"key\":\"lab_weaving\",\"method\":\"setText\",\"args\":[\"( 1 )\"]"));
        // a harmless mistake: a status change with no row chosen is refused
        host.step("{\"item\": \"btn_complete\", \"on\": \"toolbarap\"}");
        // No row is selected yet, so the status change is refused.
        assertTrue(BaseData.text(host.getLines()), BaseData.text(host.getLines()).contains("请选择操作数据行。"));
        // the weaving box unticked hides the row, ticking all shows it again
        host.step("{\"set\": \"box_weaving\", \"value\": false}");
        // With the weaving box unticked, the single weaving row is filtered out; ticking box_all
        // brings it back.
        assertEquals(0, rows(host));
        host.step("{\"set\": \"box_all\", \"value\": true}");
        assertEquals(1, rows(host));
        // committing it fails (it is not complete): the operation result page names it
        host.step("{\"select\": [" + ((BillList) host.getView().getControl("billlistap")).getCurrentListAllRowCollection().get(0).getPrimaryKeyValue() + "]}");
        // Commit acts on the row selected just before it by its primary key. The report is not
        // complete, so the result page shows one failure naming it and turns btnmore off.
        String failed = BaseData.text(host.step("{\"item\": \"btn_commit\", \"on\": \"toolbarap\"}"));
        assertTrue(failed, failed.contains("\"form\":\"emr_operationresult\",\"key\":\"ftitle\",\"method\":\"setText\",\"args\":[\"提交：共1条，失败1条。\"]")
                && failed.contains("\"args\":[\"“Entity 01 E01，Balance sheet T1”：只可上报编制完成状态的报表。\"]") && failed.contains("\"keys\":[\"btnmore\"],\"value\":false"));
        // the chosen report is marked complete: its record takes status C
        host.step("{\"select\": [" + ((BillList) host.getView().getControl("billlistap")).getCurrentListAllRowCollection().get(0).getPrimaryKeyValue() + "], \"form\": \"emr_report_list\"}");
        // The list form is named in both steps because the result page from the commit is also
        // open.
        String done = BaseData.text(host.step("{\"item\": \"btn_complete\", \"on\": \"toolbarap\", \"form\": \"emr_report_list\"}"));
        // Record 1101 goes from status B to C.
        assertTrue(done, done.contains("编制完成成功。") && done.contains("\"entity\":\"emr_reportentity\",\"id\":1101,\"row\":{\"id\":1101,\"reportstatus\":\"C\""));
        host.step("{\"hyperlink\": \"template_number\", \"row\": 0, \"on\": \"billlistap\"}");
        out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"formId\":\"emr_reportprocess\""));
        BaseData.assertNoException(host);
        FormView report = null;
        // Finds the opened report page among the session's views. If several match, the last one
        // wins; if none matches, report stays null and the next assertion throws a
        // NullPointerException.
        for (kd.bos.form.IFormView v : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            if ("emr_reportprocess".equals(v.getFormShowParameter().getFormId())) {
                report = (FormView) v;
            }
        }
        assertEquals(701L, ((Number) report.getFormShowParameter().getCustomParam("rptscheme")).longValue());
        // The postman travels as a serialized string parameter and is rebuilt here to check its
        // content.
        AbstractReportPostman pm = ObjectSerialUtil.deSerializedBytes((String) report.getFormShowParameter().getCustomParam("reportpostman"));
        // There is one pair per opened report: p1 is entity 102 and p2 is record 1101.
        assertEquals(pm.getPairs().toString(), 1, pm.getPairs().size());
        assertEquals(102L, ((Number) pm.getPairs().get(0).p1).longValue());
        assertEquals(1101L, ((Number) pm.getPairs().get(0).p2).longValue());
        // The currency chosen on the list is carried under the key Currency.
        assertEquals(Long.valueOf(402L), pm.getReportRecordDimMap().get("Currency"));
        // the template tree (shown by number and name) is searched by a template's number
        String found = BaseData.text(host.step("{\"search\": \"T2\", \"on\": \"search_box\", \"form\": \"emr_report_list\"}"));
        // Searching for T2 focuses node 812, the template with that number.
        assertTrue(found, found.contains("\"key\":\"treeviewap\",\"method\":\"focus\",\"args\":[\"812\"]"));
    }

    @Test
    public void anEntityClickedOnTheEntityTabListsItsReportOfTheChosenTemplate() {
        Host host = filteredList();
        // Switching to the entity tab keeps template 811 chosen, so clicking entity 102 still
        // lists exactly one row.
        host.step("{\"tab\": \"tabpageap_entity\", \"on\": \"tabap\"}");
        String out = BaseData.text(host.step("{\"node\": \"102\", \"on\": \"treeviewap\"}"));
        // T1 stays chosen and the entity tree stays in the shared tree view
        assertEquals(out, 1, rows(host));
        assertTrue(out, out.contains("\"template\":811,\"maindimmem\":102") && !out.contains("\"method\":\"addNode\""));
    }

    @Test
    public void reportRecordsOfTheTickedRowsOpenOnTheirTemplates() {
        Host host = filteredList();
        host.step("{\"select\": [" + ((BillList) host.getView().getControl("billlistap")).getCurrentListAllRowCollection().get(0).getPrimaryKeyValue() + "]}");
        // The records page receives the template names of the selected rows, here only Balance
        // sheet.
        String out = BaseData.text(host.step("{\"item\": \"btn_reportrecords\", \"on\": \"toolbarap\"}"));
        // the list rows are report list rows: the records page gets their template T1
        assertTrue(out, out.contains("\"form\":\"emr_reportrecords\",\"field\":\"templates\",\"value\":\"Balance sheet\""));
    }
}
