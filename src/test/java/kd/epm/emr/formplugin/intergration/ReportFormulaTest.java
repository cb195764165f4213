/*
 * Opens the formula picker with a two-function formula and checks three paths. One edits a single
 * function through its wizard. Another refuses a missing choice and a formula that does not parse.
 * The last lists the registered functions.
 */
package kd.epm.emr.formplugin.intergration;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Report formulas, run through the host stand-in on the formula picker. */
public class ReportFormulaTest {
    /**
     * The formula holds getmember("Entity","E01") followed by getpovdim("Period"), escaped twice:
     * once as JSON and once inside a Java string.
     */
    private static final String PARAMS = "\"KEY_MODEL_ID\": 1, \"txtadvance\": \"getmember(\\\"Entity\\\",\\\"E01\\\")+getpovdim(\\\"Period\\\")\"";

    @Test
    public void aFunctionOfTheFormulaIsEditedThroughItsWizard() {
        // Row 1 of the formula list is the second function, getpovdim; setting dimension 11 in its
        // wizard and confirming is expected to rewrite only its argument, to Entity.
        Host host = BaseData.run(BaseData.script("", "emr_formulapicker", PARAMS,
                "{\"click\": \"btnformula\"}, {\"hyperlink\": \"formula\", \"row\": 1, \"on\": \"formulalist\"}, {\"click\": \"btnok\"},"
                        + "{\"set\": \"dimension\", \"value\": 11}, {\"click\": \"btn_confirm\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("\"formId\":\"emr_rptformulaedit\""));
        assertTrue(out, out.contains("\"formId\":\"emr_formulaparam_wide\""));
        assertTrue(out, out.contains("\"field\":\"txtadvance\",\"value\":\"getmember(\\\"Entity\\\",\\\"E01\\\")+getpovdim(\\\"Entity\\\")\""));
    }

    @Test
    public void noFunctionChosenAndABrokenFormulaAreRefused() {
        // Confirming the formula page with no function chosen must be refused.
        Host host = BaseData.run(BaseData.script("", "emr_formulapicker", PARAMS, "{\"click\": \"btnformula\"}, {\"click\": \"btnok\"}"));
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请选择公式"));
        // This formula stops after the first argument without closing the call, so confirming it
        // is refused.
        host = BaseData.run(BaseData.script("", "emr_formulapicker", "\"KEY_MODEL_ID\": 1, \"txtadvance\": \"getmember(\\\"Entity\\\"\"",
                "{\"click\": \"btnconfirm\"}"));
        out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请检查公式。"));
    }

    @Test
    public void thePickerListsTheRegisteredFormulasByCatalog() {
        Host host = BaseData.run(BaseData.script("", "emr_formulapicker", "\"KEY_MODEL_ID\": 1", "{\"set\": \"cmbtype\", \"value\": \"dim\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // Each function is shown as its number followed by its name.
        assertTrue(out, out.contains("getmember 取维度成员"));
        assertTrue(out, out.contains("RPTINFO 报表信息"));
    }
}
