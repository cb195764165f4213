/*
 * Opens the union model base info dialog from the business model manager and tries three numbers
 * in turn. A malformed one and BM1, which is taken, are refused; UM1 is stored as a union model
 * and opens in emr_unionmodel.
 */
package kd.epm.emr.formplugin.bizmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The union model's base info dialog, opened from the business model list, refuses a badly formed or repeated number; a new one becomes a union model opened in its designer. */
public class EmrUnionModelBaseInfoAddPluginTest {

    @Test
    public void badAndRepeatedNumbersAreRefused() {
        // Steps are: set model (1), add union (2), bad number (3), ok (4), BM1 (5), ok (6), UM1
        // (7), ok (8).
        Host host = BaseData.run(BaseData.script("", "emr_bizmodelmanager", "",
                "{\"set\": \"model\", \"value\": 1}, {\"item\": \"btn_addunion\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"number\", \"value\": \"bad number!\"}, {\"click\": \"btnok\"},"
                        + "{\"set\": \"number\", \"value\": \"BM1\"}, {\"click\": \"btnok\"},"
                        + "{\"set\": \"number\", \"value\": \"UM1\"}, {\"click\": \"btnok\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        String[] steps = out.split("\"change\":\"step\"");
        // Nine pieces are the text before the first step plus the eight steps.
        assertEquals(out, 9, steps.length);
        assertTrue(steps[4], steps[4].contains("\"kind\":\"error\""));
        assertTrue(steps[6], steps[6].contains("\"kind\":\"error\"") && steps[6].contains("BM1"));
        assertTrue(steps[8], !steps[8].contains("\"kind\":\"error\""));
        assertTrue(out, out.contains("\"field\":\"templatecatalog\""));
        DynamicObject union = QueryServiceHelper.queryOne("emr_bizmodel", "model,isunion,unionmodelid,enable", new QFilter[]{new QFilter("number", "=", "UM1")});
        // Joining the values lets one assertion check model 1, isunion true and enable "0".
        assertEquals("1 true 0", union.getLong("model") + " " + union.getBoolean("isunion") + " " + union.getString("enable"));
        // The designer gets the stored unionmodelid as its datamodel.
        assertTrue(steps[8], steps[8].contains("\"formId\":\"emr_unionmodel\"") && steps[8].contains("\"datamodel\":" + union.getLong("unionmodelid")));
    }
}
