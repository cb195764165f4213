/*
 * Feeds the ETL running list three runs over three deploy records, two of them for a task of
 * domain 21 in model 1. One script drives query, state filter, reset, retry and detail. The output
 * is cut at each step marker so that single query results can be checked, and the stored deploy
 * state shows what the retry wrote.
 */
package kd.epm.emr.formplugin.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The ETL running list of the menu shows the runs of the chosen domain's tasks, filtered by deploy state; a failed run is retried and its details opened. */
public class EmrEtlRunningListPluginTest {

    @Test
    public void runsOfTheDomainFilteredByStateAndRetried() {
        String data = "\"epdm_etl_task\": [{\"id\": 81, \"number\": \"T1\", \"name\": \"Load ledger\", \"model\": 1, \"domain\": 21, \"status\": \"2\"},"
                + "{\"id\": 83, \"number\": \"T3\", \"name\": \"Other\", \"model\": 2, \"domain\": 22, \"status\": \"2\"}],"
                + "\"epdm_etl_deploy\": [{\"id\": 71, \"number\": \"D1\", \"state\": \"S\"}, {\"id\": 72, \"number\": \"D2\", \"state\": \"F\"},"
                + "{\"id\": 73, \"number\": \"D3\", \"state\": \"S\"}],"
                + "\"epdm_etl_running_status\": [{\"id\": 91, \"task\": 81, \"deployid\": {\"$ref\": \"epdm_etl_deploy\", \"id\": 71}, \"status\": \"2\"},"
                + "{\"id\": 92, \"task\": 81, \"deployid\": {\"$ref\": \"epdm_etl_deploy\", \"id\": 72}, \"status\": \"3\"},"
                + "{\"id\": 93, \"task\": 83, \"deployid\": {\"$ref\": \"epdm_etl_deploy\", \"id\": 73}, \"status\": \"2\"}]";
        // The first retry runs with nothing selected and must be refused; only the second, with
        // run 92 selected, is carried out.
        Host host = BaseData.run(BaseData.script(data, "emr_etlrunninglist", "",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21}, {\"click\": \"query\"},"
                        + "{\"set\": \"sstatus\", \"value\": \",F,\"}, {\"click\": \"query\"}, {\"click\": \"reset\"},"
                        + "{\"op\": \"nretrybtn\"}, {\"select\": [92]}, {\"op\": \"nretrybtn\"}, {\"select\": [92]}, {\"op\": \"btn_emr_detail\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The checks take steps[3] and steps[5] as the results of the two query clicks, the third
        // and fifth steps of the script; adding or removing a step before them shifts these
        // indexes.
        String[] steps = out.split("\"change\":\"step\"");
        // Run 93 belongs to task 83 of domain 22, so only runs 91 and 92 of task 81 are shown,
        // each with its deploy state S or F as the last column.
        assertTrue(steps[3], steps[3].contains("\"rows\":[[\"T1\",\"Load ledger\",\"2\",null,\"S\"],[\"T1\",\"Load ledger\",\"3\",null,\"F\"]]"));
        // The state filter ",F," keeps only run 92, whose deploy D2 is in state F.
        assertTrue(steps[5], steps[5].contains("\"rows\":[[\"T1\",\"Load ledger\",\"3\",null,\"F\"]]"));
        assertTrue(out, out.contains("请选择要执行的数据。"));
        // the retry's success names the operation as the page declares it
        assertTrue(out, out.contains("\"kind\":\"success\",\"text\":\"重试\""));
        // Retrying run 92 sets its deploy D2 (id 72) to running.
        assertEquals("running", QueryServiceHelper.queryOne("epdm_etl_deploy", "state", new QFilter[]{new QFilter("id", "=", 72L)}).getString("state"));
        // Detail opens the ETL log page for the selected run's deploy id 72.
        assertTrue(out, out.contains("\"formId\":\"epdm_etl_log\"") && out.contains("\"deployid\":72"));
    }
}
