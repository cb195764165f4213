/*
 * Opens the ETL task list of model 1 on domain node 21 and checks which tasks it lists. It then
 * starts a task through its confirm page and checks the stored run record. Both tests build their
 * data on top of the shared base data passed to BaseData.script.
 */
package kd.epm.emr.formplugin.etl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The ETL task list shows the enabled tasks of the models the user may open. */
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
        // T2 has status "1", and T3 belongs to model 2 and domain 22, so the single listed row is
        // T1 with status "2".
        assertTrue(out, out.contains("\"rows\":[[\"T1\",\"Load ledger\",\"2\",null]]"));
    }

    /** A task started from the list with the start page's confirm is run with its parameters. */
    @Test
    public void aStartedTaskRunsWithItsParameters() {
        // the task loads data model 36, the data of business model BM1
        Host host = BaseData.run(BaseData.script("\"epdm_etl_task\": [{\"id\": 81, \"number\": \"T1\", \"name\": \"Load ledger\", \"model\": 1, \"domain\": 21, \"status\": \"2\", \"datamodetar\": 36}],"
                        + "\"epdm_datamodel\": [{\"id\": 36, \"number\": \"TAR\", \"name\": \"Target\"}],"
                        + "\"epdm_etl_taskparam\": [{\"id\": 88, \"task\": 81, \"number\": \"period\", \"name\": \"Period\", \"value\": \"2024-03\"}]",
                "emr_etltasklist", "\"model\": 1", "{\"node\": \"21\", \"on\": \"treeviewap\"}, {\"select\": [81]}, {\"item\": \"startbtn\", \"on\": \"toolbarap\"}, {\"click\": \"btnok\"}")
                .replace("\"dynformid\": \"emr_bm1data\"}", "\"dynformid\": \"emr_bm1data\", \"datamodelid\": 36}"));
        // The replace in the script call adds data model 36 to the base data record whose
        // dynformid is emr_bm1data, which ties the task's target model TAR to that business model;
        // String.replace silently matches nothing if that text changes.
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("任务启动成功。"));
        // The run record of task 81 must carry the value "2024-03" of its parameter period in its
        // params.
        assertTrue(out, QueryServiceHelper.queryOne("epdm_etl_running_status", "params", new QFilter[]{new QFilter("task", "=", 81L)}).getString("params").contains("2024-03"));
    }
}
