package kd.epm.emr.formplugin.etl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J12: the ETL running list shows the runs of the chosen domain's tasks, filtered by deploy state and reset again. */
public class EmrEtlRunningListPluginTest {

    @Test
    public void runsOfTheDomainFilteredByState() {
        // "deployid_state" stands for the list column showing deployid.state (the host's list shows the entity's fields).
        String data = "\"epdm_etl_task\": [{\"id\": 81, \"number\": \"T1\", \"name\": \"Load ledger\", \"model\": 1, \"domain\": 21, \"status\": \"2\"},"
                + "{\"id\": 83, \"number\": \"T3\", \"name\": \"Other\", \"model\": 2, \"domain\": 22, \"status\": \"2\"}],"
                + "\"epdm_etl_deploy\": [{\"id\": 71, \"number\": \"D1\", \"state\": \"S\"}, {\"id\": 72, \"number\": \"D2\", \"state\": \"F\"}],"
                + "\"epdm_etl_running_status\": [{\"id\": 91, \"task\": 81, \"deployid\": {\"$ref\": \"epdm_etl_deploy\", \"id\": 71}, \"status\": \"2\", \"deployid_state\": \"S\"},"
                + "{\"id\": 92, \"task\": 81, \"deployid\": {\"$ref\": \"epdm_etl_deploy\", \"id\": 72}, \"status\": \"3\", \"deployid_state\": \"F\"},"
                + "{\"id\": 93, \"task\": 83, \"deployid\": {\"$ref\": \"epdm_etl_deploy\", \"id\": 71}, \"status\": \"2\", \"deployid_state\": \"S\"}],"
                + "\"emr_etlrunninglist\": [{\"id\": 1, \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"domain\": {\"$ref\": \"emr_businessdomain\", \"id\": 21}}]";
        Host host = BaseData.run(BaseData.script(data, EmrEtlRunningListPlugin.class.getName(), "\"model\": 1",
                "{\"click\": \"query\"}, {\"set\": \"sstatus\", \"value\": \",F,\"}, {\"click\": \"query\"}, {\"click\": \"reset\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        String[] steps = out.split("\"change\":\"step\"");
        assertTrue(steps[0], steps[0].contains("\"field\":\"domain\",\"value\":21") || steps[0].contains("\"rows\":[[91,"));
        assertTrue(steps[1], steps[1].matches("(?s).*\"rows\":\\[\\[91,[^\\]]*\\],\\[92,[^\\]]*\\]\\].*"));
        assertTrue(steps[3], steps[3].matches("(?s).*\"rows\":\\[\\[92,[^\\]]*\\]\\].*"));
        assertTrue(steps[4], steps[4].matches("(?s).*\"rows\":\\[\\[91,[^\\]]*\\],\\[92,[^\\]]*\\]\\].*"));
        assertTrue(out, out.contains("\"keys\":[\"openap\"],\"value\":false"));
    }
}
