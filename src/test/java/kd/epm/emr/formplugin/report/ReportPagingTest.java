package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J27: the float row of a report (T4) holds one month a page; the paging pop-up the report page opens turns the pages. */
public class ReportPagingTest {

    @Test
    public void thePagesOfAFloatAreaAreTurned() {
        Host host = ReportFillingTest.openReport("", 814L);
        String out = BaseData.text(host.getLines());
        // two months with data, one float line: the first month's amount (M01, FY2024) and the pop-up on page 1 of 2
        assertTrue(out, out.contains("{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":1,\"v\":1500}}"));
        assertTrue(out, out.contains("\"open\",\"form\":\"emr_report_paging\"") && out.contains("\"keys\":[\"btn_next\",\"btn_last\"],\"value\":true"));
        out = ReportFillingTest.steps(host, "{\"click\": \"next_v\", \"form\": \"emr_report_paging\"}");
        // page 2: M02's amount (FY2025), the FY2024 cell emptied
        assertTrue(out, out.contains("[{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":1}},{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":2,\"v\":700}}]"));
        assertTrue(out, out.contains("\"keys\":[\"btn_next\",\"btn_last\"],\"value\":false"));
        // next on the last page asks for nothing; first goes back
        out = ReportFillingTest.steps(host, "{\"click\": \"next_v\", \"form\": \"emr_report_paging\"}");
        assertTrue(out, !out.contains("updataValue"));
        out = ReportFillingTest.steps(host, "{\"click\": \"first_v\", \"form\": \"emr_report_paging\"}");
        assertTrue(out, out.contains("{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":1,\"v\":1500}}"));
        BaseData.assertNoException(host);
    }
}
