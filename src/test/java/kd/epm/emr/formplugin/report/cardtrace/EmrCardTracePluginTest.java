package kd.epm.emr.formplugin.report.cardtrace;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J18: the card trace page shows the business model rows behind a traced value and their total. */
public class EmrCardTracePluginTest {

    @Test
    public void queryShowsTheRowsOfTheMembers() {
        Host host = BaseData.run(BaseData.script("\"emr_bm1data\": [{\"id\": 1, \"entity\": \"E01\", \"currency\": \"CNY\", \"amount\": 100},"
                        + "{\"id\": 2, \"entity\": \"E01\", \"currency\": \"USD\", \"amount\": 20.5}, {\"id\": 3, \"entity\": \"E02\", \"currency\": \"CNY\", \"amount\": 7}]",
                "kd.epm.emr.formplugin.report.cardtrace.EmrCardTracePlugin",
                "\"KEY_MODEL_ID\": 1, \"KEY_BIZMODEL_ID\": 31, \"params\": \"{\\\"measureNumber\\\":\\\"amount\\\"}\", \"linkSource\": \"report\"",
                "{\"event\": \"query\", \"args\": \"{\\\"filters\\\":{\\\"entity\\\":\\\"E01\\\"}}\"}, {\"event\": \"nosuchevent\", \"args\": \"\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"measureNumber\":\"amount\""));
        assertTrue(out, out.contains("\"total\":120.5,\"count\":2"));
    }
}
