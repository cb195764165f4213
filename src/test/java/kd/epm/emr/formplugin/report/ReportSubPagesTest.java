package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J27: the small pages the report page opens (multi-line value, cell message, operation result, right-click menu info), run through the host stand-in. */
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
    public void anOperationResultShowsItsTitleAndMessageAndHidesMoreWithoutDetails() {
        String out = run("kd.epm.emr.formplugin.report.OperationResultPlugin", "\"title\": \"提交\", \"errorMsg\": \"2 reports failed\"", "");
        assertTrue(out, out.contains("\"args\":[\"提交\"]"));
        assertTrue(out, out.contains("2 reports failed"));
        assertTrue(out, out.contains("btnmore"));
    }

    @Test
    public void theIndependentTabOpensItsPageInATabAndClosingItClosesThePage() {
        Host host = BaseData.run(BaseData.script("", "kd.epm.emr.formplugin.report.EmrIndepTabPlugin", "\"custom\": \"formId:emr_multivalueset|txtvalue:abc\"", ""));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("\"form\":\"emr_multivalueset\""));
        String page = out.replaceAll("(?s).*\"change\":\"open\",\"form\":\"emr_multivalueset\",\"pageId\":\"([^\"]*)\".*", "$1");
        out = BaseData.text(host.step("{\"closeTabs\": [\"" + page + "\"], \"on\": \"_submaintab_\"}"));
        assertTrue(out, out.contains("closeWindow") && out.contains(page));
    }
}
