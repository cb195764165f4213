/*
 * Drives the common page dimension form through the Host with the area test's model data, passing
 * model id 1 and a JSON list of dimension numbers. It first checks which entry rows come
 * preselected, then sets new dimension ids, confirms, and checks the JSON list the form returns
 * before it closes.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;

/** The common page dimension dialog shows the passed dimensions of the model and returns the chosen numbers as JSON. */
public class CommonPageDimSettingTest {

    @Test
    public void returnsTheNumbersOfTheChosenDimensions() {
        standin.Store.get().reset();
        Host host = Host.run("{\"data\": {" + TemplateAreaTest.DATA + "},"
                + "\"form\": \"emr_commonpagedims\", \"params\": {\"KEY_MODEL_ID\": 1, \"dims\": \"[\\\"Currency\\\",\\\"Nothing\\\"]\"}}");
        String text = host.getLines().toString();
        // the passed Currency comes chosen; the unknown number is skipped
        DynamicObjectCollection dims = (DynamicObjectCollection) host.getActiveView().getModel().getValue("dims");
        assertTrue(text, dims.size() == 1 && "Currency".equals(dims.get(0).getDynamicObject("fbasedataid").getString("number"))
                && !text.contains("exception"));
        // Ids 12 and 14 are the model's Year and Currency dimensions, and the expected return
        // lists Year before Currency, so the returned numbers follow the order of the ids set
        // here.
        host.step("{\"set\": \"dims\", \"value\": [12, 14]}");
        text = host.step("{\"click\": \"btn_confirm\"}").toString();
        assertTrue(text, text.contains("\"change\":\"return\",\"form\":\"emr_commonpagedims\",\"data\":\"[\\\"Year\\\",\\\"Currency\\\"]\"")
                && text.contains("\"change\":\"close\""));
    }
}
