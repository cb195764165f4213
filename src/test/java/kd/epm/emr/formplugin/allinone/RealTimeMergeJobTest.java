/*
 * Presses the merge control page's calculate and convert items through control, then checks what
 * the job left in the store. That covers the epdm_realtimejob status, the emr_mergeprogressentity
 * record with its type and counts, and the detail logs in id order. It also covers the
 * emr_mcflowstatus rows, looked up by organisation and currency number.
 */
package kd.epm.emr.formplugin.allinone;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/**
 * The real-time merge job, started by the merge control page's calculate and convert: the organisations are
 * calculated leaves first, the run is recorded, and the job's result comes back to the page (tree refreshed, "执行成功。").
 */
public class RealTimeMergeJobTest {

    /**
     * Every test starts from MergeData.FILTER on the control list, which selects no tree rows, so
     * the steps passed in must tick the organisations.
     */
    private static Host control(String data, String steps) {
        return run(MergeData.script(data, "emr_mergecontrollist", "\"KEY_MODEL_ID\": 1", MergeData.FILTER + steps));
    }

    @Test
    public void aCalculationTaskCalculatesEveryOrganisationLeavesFirstAndReportsBack() {
        // Rows 0, 1 and 2 are the node and both leaves, so the whole tree is calculated.
        Host host = control("", "{\"select\": [0, 1, 2], \"on\": \"treeentryentity\"}, {\"item\": \"execcalculate\", \"on\": \"mergetoolbarap\"}");
        assertNoException(host);
        assertTrue(text(host.getLines()), text(host.getLines()).contains("执行成功。"));
        // queryOne with no filter, because the run leaves one job record and one progress record.
        assertEquals("success", QueryServiceHelper.queryOne("epdm_realtimejob", "status", null).getString("status"));
        DynamicObject progress = QueryServiceHelper.queryOne("emr_mergeprogressentity", "status,tasktype,orgleafcount,orgsubcount,mergesubject.number", null);
        assertEquals("0", progress.getString("status"));
        assertEquals("calculate", progress.getString("tasktype"));
        // Two leaves and one merge node are counted on the run record.
        assertEquals(2, progress.getInt("orgleafcount"));
        assertEquals(1, progress.getInt("orgsubcount"));
        assertEquals("Entity", progress.getString("mergesubject.number"));
        List<DynamicObject> details = QueryServiceHelper.query("emr_mergedetaillog", "orgnumber", null, "id");
        // Detail logs in id order put Entity third, after its two leaves, which is how the
        // leaves-first order shows.
        assertEquals("Entity", details.get(2).getString("orgnumber"));
        DynamicObject node = QueryServiceHelper.queryOne("emr_mcflowstatus", "calculatestatus,mergestatus",
                new QFilter("org", "=", 101L).and("currencynumber", "=", "EC").toArray());
        assertEquals("B", node.getString("calculatestatus"));
        assertEquals("B", node.getString("mergestatus"));
    }

    @Test
    public void aConversionTaskCalculatesTheParentCurrencyOfTheTickedOrganisation() {
        // Currency 403 replaces FILTER's 402 and only E01 is ticked; the conversion writes a PC
        // row for E01.
        Host host = control("", "{\"set\": \"currency\", \"value\": 403}, {\"select\": [1], \"on\": \"treeentryentity\"},"
                + " {\"item\": \"execconvert\", \"on\": \"mergetoolbarap\"}");
        assertNoException(host);
        assertTrue(text(host.getLines()), text(host.getLines()).contains("执行成功。"));
        assertEquals("B", QueryServiceHelper.queryOne("emr_mcflowstatus", "calculatestatus",
                new QFilter("org", "=", 102L).and("currencynumber", "=", "PC").toArray()).getString("calculatestatus"));
        // Exactly one PC row exists, so the conversion touched only the ticked organisation.
        assertEquals(1, QueryServiceHelper.query("emr_mcflowstatus", "id", new QFilter("currencynumber", "=", "PC").toArray()).size());
    }
}
