/*
 * Plays two sub-page flows on a Host. The first enters several filter values for a relation field
 * through the emr_multivalueset modal. The second opens the independent tab page, which hosts the
 * report list in its _submaintab_ tab. That test goes on driving the same Host with host.step
 * after the script, so a page id read from the first output can be fed into a later step.
 */
package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The multi-line value page of a relation area's filter, and report filling in its own tab (from the app menu), run through the host stand-in. */
public class ReportSubPagesTest {

    @Test
    public void aFilterValueOfARelationFieldIsEnteredOnTheMultiLineValuePage() {
        // report T3 (a relation area) opened from the report list; a filter row on the remark field takes several values
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + ReportData.relationTemplate(), "emr_report_list", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"rptscheme\", \"value\": 701}, {\"f7\": \"dim_Entity_emr_struct_view\"}, {\"pick\": [41]}, {\"set\": \"dim_Currency\", \"value\": 402},"
                        + " {\"tab\": \"tabpageap_template\", \"on\": \"tabap\"}, {\"node\": \"813\", \"on\": \"treeviewap\"}, {\"hyperlink\": \"template_number\", \"row\": 0, \"on\": \"billlistap\"},"
                        + " {\"tab\": \"813|102|402\", \"on\": \"reporttab\"},"
                        + " {\"set\": \"condfield\", \"value\": \"fld!remark\", \"row\": 0, \"entry\": \"entryentity_filtercond\"},"
                        + " {\"cellClick\": \"condvaluedisp\", \"row\": 0, \"on\": \"entryentity_filtercond\"}, {\"click\": \"condvaluedisp\"},"
                        + " {\"set\": \"txtvalue_tag\", \"value\": \"North\\nSouth\", \"form\": \"emr_multivalueset\"}, {\"click\": \"btn_confirm\", \"form\": \"emr_multivalueset\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // The modal opens with caption Remark for the condition field fld!remark.
        assertTrue(out, out.contains("\"formId\":\"emr_multivalueset\",\"showType\":\"Modal\",\"caption\":\"Remark\""));
        // The two lines North and South come back comma-joined in condvaluedisp. condvalue keeps
        // the newline-separated text, and the condition becomes "in".
        assertTrue(out, out.contains("\"rows\":[{\"condvaluedisp\":\"North,South\",\"condvalue\":\"North\\nSouth\",\"condfield\":\"fld!remark\",\"cond\":\"in\"}]"));
    }

    @Test
    public void theIndependentTabOpensTheReportListInATabAndClosingItClosesThePage() {
        // started from the app menu
        Host host = BaseData.run(BaseData.script("", "emr_report_indeptab", "", ""));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // The report list must open as a new tab page inside the _submaintab_ target.
        assertTrue(out, out.contains("\"formId\":\"emr_report_list\",\"showType\":\"NewTabPage\",\"targetKey\":\"_submaintab_\""));
        // Pulls the page id of the opened emr_report_list out of its open record. (?s) lets .*
        // span line breaks in the joined output. If nothing matches, replaceAll returns the whole
        // text unchanged and the close step would carry that text instead of an id.
        String page = out.replaceAll("(?s).*\"change\":\"open\",\"form\":\"emr_report_list\",\"pageId\":\"([^\"]*)\".*", "$1");
        // Closes that tab on the independent tab form. The page itself must then close, and a
        // close record for the report list must appear.
        out = BaseData.text(host.step("{\"closeTabs\": [\"" + page + "\"], \"on\": \"_submaintab_\", \"form\": \"emr_report_indeptab\"}"));
        assertTrue(out, out.contains("closeWindow") && out.contains("\"close\",\"form\":\"emr_report_list\""));
    }
}
