/*
 * Drives the merge control list from its filter steps through the entity tree, the calculate item
 * and the data-model label picker. It then opens the operation log and progress pages, which list,
 * stop and force-fail runs. Assertions read the page model, the output lines, and the stored rows
 * of emr_mcflowstatus and emr_mergeprogressentity. The rows are queried after each run, so they
 * show what the page's operations wrote.
 */
package kd.epm.emr.formplugin.allinone;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/** The merge control list (filter, entity tree, calculate) and the operation log page it opens. */
public class MergeControlListPageTest {

    /** Running merges of E01 (601) and E02 (602). */
    private static final String RUNS = "\"emr_mergeprogressentity\":["
            + "{\"id\":601,\"model\":1,\"bizdomain\":21,\"subjecttype\":11,\"mergesubject\":{\"$ref\":\"emr_structofentity\",\"id\":102},"
            + "\"scenario\":502,\"year\":202,\"period\":302,\"tasktype\":\"smart\",\"status\":\"1\",\"begintime\":\"2024-01-31 10:00:00\",\"log\":\"running\"},"
            + "{\"id\":602,\"model\":1,\"bizdomain\":21,\"subjecttype\":11,\"mergesubject\":{\"$ref\":\"emr_structofentity\",\"id\":103},"
            + "\"scenario\":502,\"year\":202,\"period\":302,\"tasktype\":\"smart\",\"status\":\"1\",\"begintime\":\"2024-01-31 10:00:00\",\"log\":\"running\"}]";

    /** Picks D1, the merge entity "Entity", Actual, FY2024, M01, CNY, then ticks E01 (row 1 of the tree). */
    private static final String FILTER = "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21}, {\"set\": \"entitymember\", \"value\": 101},"
            + "{\"set\": \"scenario\", \"value\": 502}, {\"set\": \"year\", \"value\": 202}, {\"set\": \"period\", \"value\": 302},"
            + "{\"set\": \"currency\", \"value\": 402}, {\"select\": [1], \"on\": \"treeentryentity\"},";

    /**
     * Reads one run's stored status. In these tests 1 is the running state from RUNS, 4 is what a
     * stop leaves, and 3 is what a forced delete leaves.
     */
    private static String status(long id) {
        return QueryServiceHelper.queryOne("emr_mergeprogressentity", "status", new QFilter("id", "=", id).toArray()).getString("status");
    }

    @Test
    public void theEntityTreeIsShownAndTheTickedOrganisationIsCalculated() {
        // FILTER ticks only row 1 (E01), so calculate runs for E01 alone.
        Host host = run(MergeData.script("", "emr_mergecontrollist", "\"KEY_MODEL_ID\": 1",
                FILTER + "{\"item\": \"execcalculate\", \"on\": \"mergetoolbarap\"}"));
        assertNoException(host);
        DynamicObjectCollection tree = host.getView().getModel().getEntryEntity("treeentryentity");
        // Three rows: the merge node first, then E01 and E02; E01's pid is the node's id 101.
        assertEquals(3, tree.size());
        assertEquals("Entity", tree.get(0).getString("number"));
        assertEquals("E01", tree.get(1).getString("number"));
        assertEquals(101L, tree.get(1).getLong("pid"));
        // E01 is now calculated (B); the merge node was not touched
        assertEquals("B", QueryServiceHelper.queryOne("emr_mcflowstatus", "calculatestatus", new QFilter("org", "=", 102L).toArray()).getString("calculatestatus"));
        // No flow status row exists for node 101, so calculating a leaf neither creates nor
        // updates its parent's row.
        assertTrue(QueryServiceHelper.query("emr_mcflowstatus", "id", new QFilter("org", "=", 101L).toArray()).isEmpty());
        assertTrue(text(host.getLines()), text(host.getLines()).contains("组织E01合并计算完成。"));
    }

    /**
     * The script is changed by a text replace on the domain's dimensions value, so it depends on
     * that exact text in the model data. If the text differs, the replace changes nothing and the
     * domain gets no consolidation settings.
     */
    @Test
    public void theDataModelLabelPicksTheDomainAndTheEntityF7TheMergeEntity() {
        // D1 a consolidation domain whose Entity dimension (view V1) has the consolidation feature
        Host host = run(MergeData.script("", "emr_mergecontrollist", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"model\", \"value\": 1}, {\"click\": \"datamodeltext\"}, {\"node\": \"domain_21\", \"on\": \"treeview\"}, {\"click\": \"btnok\"},"
                        + "{\"set\": \"scenario\", \"value\": 502}, {\"set\": \"year\", \"value\": 202}, {\"set\": \"period\", \"value\": 302},"
                        + "{\"f7\": \"entitymember\"}, {\"node\": \"102\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"}")
                .replace("\"dimensions\":\"11,12,13,14,15\"}", "\"dimensions\":\"11,12,13,14,15\",\"isconsolidation\":true,\"consolidationdims\":\"11\",\"dimviews\":\"{\\\"11\\\":[41]}\"}"));
        assertNoException(host);
        // The label click opens a tree picker: choosing node domain_21 and OK fills both the label
        // text and the domain field. The entity F7 then adds 102 from lefttree.
        assertEquals("Domain 1", host.getView().getModel().getValue("datamodeltext"));
        assertEquals(21L, ((DynamicObject) host.getView().getModel().getValue("domain")).getPkValue());
        assertEquals(102L, ((DynamicObject) host.getView().getModel().getValue("entitymember")).getPkValue());
    }

    @Test
    public void theOperationLogOfTheTickedOrganisationListsAndStopsItsRuns() {
        // showoperationlog opens a log page for the ticked organisation. Run 601 is selected in
        // its list and stopped with taskstop, after a Yes answer.
        Host host = run(MergeData.script(RUNS, "emr_mergecontrollist", "\"KEY_MODEL_ID\": 1",
                FILTER + "{\"item\": \"showoperationlog\", \"on\": \"mergetoolbarap\"},"
                        + "{\"select\": [601], \"on\": \"billlistap\"}, {\"item\": \"taskstop\", \"on\": \"toolbarap\"}, {\"answer\": \"Yes\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        // The opened page key ends in the ticked organisation's number, and the page carries
        // EmrMergeOperationLogPlugin.
        assertTrue(all, all.contains("mergeoperationlogE01\",\"plugins\":[\"kd.epm.emr.formplugin.allinone.EmrMergeOperationLogPlugin\"]"));
        // only E01's run is listed
        assertTrue(all, all.contains("\"rows\":[[601,\"E01\""));
        // RUNS gives 602 the merge subject 103 (E02). Its absence shows that the list is filtered
        // by the ticked organisation.
        assertTrue(all, !all.contains("[602,"));
        assertTrue(all, all.contains("发起终止成功，请稍后刷新查看状态。"));
        // Stopping moves 601 from 1 to 4 and leaves E02's run 602 at 1.
        assertEquals("4", status(601L));
        assertEquals("1", status(602L));
    }

    @Test
    public void aForceFailedRunIsListedAndPolledAsFailed() {
        // btn_delete with Yes force-fails 601. The showprogress item names the list form because
        // focus is on the log page; the select and poll then name emr_showprogress.
        Host host = run(MergeData.script(RUNS, "emr_mergecontrollist", "\"KEY_MODEL_ID\": 1",
                FILTER + "{\"item\": \"showoperationlog\", \"on\": \"mergetoolbarap\"},"
                        + "{\"select\": [601], \"on\": \"billlistap\"}, {\"item\": \"btn_delete\", \"on\": \"toolbarap\"}, {\"answer\": \"Yes\"},"
                        + "{\"item\": \"showprogress\", \"on\": \"mergetoolbarap\", \"form\": \"emr_mergecontrollist\"},"
                        + "{\"select\": [601], \"on\": \"billlistap\", \"form\": \"emr_showprogress\"}, {\"poll\": \"progressbarap\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        // The forced delete leaves the run in the store with status 3 rather than removing it.
        assertEquals("3", status(601L));
        // "show failed" is ticked: the failed run stays listed
        assertTrue(all, all.contains("\"form\":\"emr_showprogress\",\"key\":\"billlistap\",\"rows\":[[601,\"E01\",\"smart\",\"3\""));
        // The poll reports the failed run with progress 0 and its failure text.
        assertTrue(all, all.contains("\"progress\":\"0 合并失败\""));
    }
}
