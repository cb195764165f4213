package kd.epm.emr.formplugin.etl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J12: the ETL task list shows the enabled tasks of the models the user may open. */
public class EmrEtlTaskListPluginTest {

    @Test
    public void onlyEnabledTasksOfPermittedModels() {
        Host host = BaseData.run(BaseData.script("\"epdm_etl_task\": ["
                        + "{\"id\": 81, \"number\": \"T1\", \"name\": \"Load ledger\", \"model\": 1, \"domain\": 21, \"status\": \"2\"},"
                        + "{\"id\": 82, \"number\": \"T2\", \"name\": \"Draft task\", \"model\": 1, \"domain\": 21, \"status\": \"1\"},"
                        + "{\"id\": 83, \"number\": \"T3\", \"name\": \"Other model\", \"model\": 2, \"domain\": 22, \"status\": \"2\"}]",
                "emr_etltasklist", "\"model\": 1", "{\"node\": \"21\", \"on\": \"treeviewap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"rows\":[[\"T1\",\"Load ledger\",\"2\",null]]"));
    }
}
