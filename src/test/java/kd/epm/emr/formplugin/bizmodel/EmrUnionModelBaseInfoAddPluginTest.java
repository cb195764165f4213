package kd.epm.emr.formplugin.bizmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J06: the union model's base info dialog refuses a badly formed or repeated number and takes a new one. */
public class EmrUnionModelBaseInfoAddPluginTest {

    @Test
    public void badAndRepeatedNumbersAreRefused() {
        Host host = BaseData.run(BaseData.script("", "emr_unionmodeladd", "\"modelId\": 1",
                "{\"set\": \"number\", \"value\": \"bad number!\"}, {\"click\": \"btnok\"},"
                        + "{\"set\": \"number\", \"value\": \"BM1\"}, {\"click\": \"btnok\"},"
                        + "{\"set\": \"number\", \"value\": \"UM1\"}, {\"click\": \"btnok\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        String[] steps = out.split("\"change\":\"step\"");
        assertEquals(out, 7, steps.length);
        assertTrue(steps[2], steps[2].contains("\"kind\":\"error\""));
        assertTrue(steps[4], steps[4].contains("\"kind\":\"error\"") && steps[4].contains("BM1"));
        assertTrue(steps[6], !steps[6].contains("\"kind\":\"error\""));
        assertTrue(out, out.contains("\"field\":\"templatecatalog\""));
    }
}
