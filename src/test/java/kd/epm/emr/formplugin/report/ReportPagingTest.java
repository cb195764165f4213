package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The float row of a report (T4) holds one month a page; the paging pop-up the report page opens turns the pages; a value typed in the row is the month's. */
public class ReportPagingTest {

    @Test
    public void thePagesOfAFloatAreaAreTurned() {
        Host host = ReportFillingTest.openReport("", 814L);
        String out = BaseData.text(host.getLines());
        // two months with data, one float line: the first month and its amount (FY2024), and the pop-up on page 1 of 2
        assertTrue(out, out.contains("[{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":1,\"v\":\"January\"}},{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":2,\"v\":1500}}"));
        assertTrue(out, out.contains("\"open\",\"form\":\"emr_report_paging\"") && out.contains("\"keys\":[\"btn_next\",\"btn_last\"],\"value\":true"));
        out = ReportFillingTest.steps(host, "{\"click\": \"next_v\", \"form\": \"emr_report_paging\"}");
        // page 2: February and its amount (FY2025), the FY2024 cell emptied
        assertTrue(out, out.contains("[{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":1,\"v\":\"February\"}},{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":2}},"
                + "{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":3,\"v\":700}}]"));
        assertTrue(out, out.contains("\"keys\":[\"btn_next\",\"btn_last\"],\"value\":false"));
        // next on the last page asks for nothing; first goes back
        out = ReportFillingTest.steps(host, "{\"click\": \"next_v\", \"form\": \"emr_report_paging\"}");
        assertTrue(out, !out.contains("updataValue"));
        // a value typed on page 2 is saved for February, and the page stays
        out = ReportFillingTest.steps(host, "{\"cells\": \"C2\", \"form\": \"emr_reportprocess\"}|{\"type\": {\"C2\": 45}, \"form\": \"emr_reportprocess\"}"
                + "|{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_reportprocess\"}|" + ReportFillingTest.CLIENT_CALLS_BACK.replace("{\"invoke\"", "{\"form\": \"emr_reportprocess\", \"invoke\""));
        assertTrue(out, out.contains("\"year\":\"FY2024\",\"period\":\"M02\"") && out.contains("\"fmoney\":45") && out.contains("{\"r\":1,\"c\":1,\"v\":\"February\"}"));
        out = ReportFillingTest.steps(host, "{\"click\": \"first_v\", \"form\": \"emr_report_paging\"}");
        assertTrue(out, out.contains("{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":2,\"v\":1500}}"));
        BaseData.assertNoException(host);
    }

    @Test
    public void theFloatAreaListsOnlyTheMonthsWithDataOfItsReport() {
        Assume.assumeTrue(ReportFillingTest.inBuild("kd.epm.emr.formplugin.report.EmrReportProcessPlugin"));
        // E02 has an amount for M03: E01's report still turns two pages, January and February
        String data = ReportData.reportTemplate().replace("\"emr_bm2data\": [", "\"emr_bm2data\": [{\"id\": 1209, \"entity\": \"E02\", \"year\": \"FY2024\","
                + " \"period\": \"M03\", \"currency\": \"CNY\", \"scenario\": \"Actual\", \"fmoney\": 90}, ");
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + data, "emr_report_list", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"rptscheme\", \"value\": 701}, {\"f7\": \"dim_Entity_emr_struct_view\"}, {\"pick\": [41]},"
                        + " {\"set\": \"dim_Currency\", \"value\": 402}, {\"tab\": \"tabpageap_template\", \"on\": \"tabap\"},"
                        + " {\"node\": \"814\", \"on\": \"treeviewap\"}, {\"hyperlink\": \"template_number\", \"row\": 0, \"on\": \"billlistap\"},"
                        + " {\"tab\": \"814|102|402\", \"on\": \"reporttab\"}"));
        String out = ReportFillingTest.steps(host, "{\"click\": \"next_v\", \"form\": \"emr_report_paging\"}");
        assertTrue(out, out.contains("{\"r\":1,\"c\":1,\"v\":\"February\"}") && out.contains("\"keys\":[\"btn_next\",\"btn_last\"],\"value\":false"));
        out = ReportFillingTest.steps(host, "{\"click\": \"next_v\", \"form\": \"emr_report_paging\"}");
        assertTrue(out, !out.contains("M03"));
        BaseData.assertNoException(host);
    }
}
