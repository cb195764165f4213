package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J27: the multi-line value page and report filling in its own tab (from the app menu), run through the host stand-in. */
public class ReportSubPagesTest {

    private static String run(String form, String params, String steps) {
        Host host = BaseData.run(BaseData.script("", form, params, steps));
        BaseData.assertNoException(host);
        return BaseData.text(host.getLines());
    }

    @Test
    public void aMultiLineValueIsEditedAndReturned() {
        String out = run("emr_multivalueset", "\"txtvalue\": \"line 1\"",
                "{\"set\": \"txtvalue_tag\", \"value\": \"line 1\\nline 2\"}, {\"click\": \"btn_confirm\"}");
        assertTrue(out, out.contains("\"field\":\"txtvalue_tag\",\"value\":\"line 1\""));
        assertTrue(out, out.contains("\"change\":\"return\"") && out.contains("line 1\\nline 2"));
    }

    @Test
    public void theIndependentTabOpensTheReportListInATabAndClosingItClosesThePage() {
        // started from the app menu
        Host host = BaseData.run(BaseData.script("", "emr_report_indeptab", "", ""));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("\"formId\":\"emr_report_list\",\"showType\":\"NewTabPage\",\"targetKey\":\"_submaintab_\""));
        String page = out.replaceAll("(?s).*\"change\":\"open\",\"form\":\"emr_report_list\",\"pageId\":\"([^\"]*)\".*", "$1");
        out = BaseData.text(host.step("{\"closeTabs\": [\"" + page + "\"], \"on\": \"_submaintab_\", \"form\": \"emr_report_indeptab\"}"));
        assertTrue(out, out.contains("closeWindow") && out.contains("\"close\",\"form\":\"emr_report_list\""));
    }
}
