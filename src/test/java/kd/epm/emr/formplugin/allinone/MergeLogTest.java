/*
 * Drives the merge control page's progress dialog and its detail and rule log pages over the two
 * runs in MergeData.PROGRESS: 601 running and 602 finished. progress builds each script so that
 * plain billlistap selects reach the dialog. Assertions read the output lines and the stored run
 * status, plus the MergeProcessHelper calls for running-run ids and cost-time text. One test opens
 * emr_showprogress directly with filter parameters instead of run ids.
 */
package kd.epm.emr.formplugin.allinone;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import standin.Host;

/** Merge logs and progress: the progress list, stopping a run, the detail log and the log texts. */
public class MergeLogTest {

    /** The merge control page's progress dialog (toolbar "showprogress") for D1, Actual, FY2024, M01, then the steps on it. */
    private static String progress(String steps) {
        // The replace adds the emr_showprogress form key to every billlistap select, so callers
        // write plain selects that still reach the dialog. It only matches a select whose on value
        // closes the object.
        return MergeData.script(MergeData.PROGRESS, "emr_mergecontrollist", "\"KEY_MODEL_ID\": 1",
                MergeData.FILTER + "{\"item\": \"showprogress\", \"on\": \"mergetoolbarap\"}, " + steps.replace("\"on\": \"billlistap\"}", "\"on\": \"billlistap\", \"form\": \"emr_showprogress\"}"));
    }

    @Test
    public void aRunningMergeIsStoppedAfterConfirmation() {
        Host host = run(progress("{\"select\": [601], \"on\": \"billlistap\"}, {\"click\": \"progstop\", \"form\": \"emr_showprogress\"}, {\"answer\": \"Yes\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("确定要终止运行中的智能合并进程吗?"));
        assertEquals("4", QueryServiceHelper.queryOne("emr_mergeprogressentity", "status", new QFilter("id", "=", 601L).toArray()).getString("status"));
        // After the stop, getRunRecorderIds finds neither 601 (stopped) nor 602 (already
        // finished).
        assertTrue(MergeProcessHelper.getRunRecorderIds(Arrays.asList(601L, 602L)).isEmpty());
    }

    /** Opened for a filter (no run ids), the list shows the smart merges; the finished one goes when "show success" is unticked. */
    @Test
    public void theFilteredListShowsFinishedRunsOnlyWhenTicked() {
        // Opened directly with the filter as page parameters and no run ids, so the list is built
        // from the filter; the only step unticks showsuccess.
        Host host = run(MergeData.script(MergeData.PROGRESS, "emr_showprogress",
                "\"model\": 1, \"domain\": 21, \"entityDim\": 11, \"scenario\": 502, \"year\": 202, \"period\": 302",
                "{\"set\": \"showsuccess\", \"value\": false}"));
        assertNoException(host);
        String all = text(host.getLines());
        // The output is split where showsuccess is unticked: before that point 602 is listed, and
        // after it only 601 is.
        int unticked = all.indexOf("\"field\":\"showsuccess\",\"value\":false");
        assertTrue(all, unticked > 0 && all.substring(0, unticked).contains("[602,"));
        assertTrue(all, all.substring(unticked).contains("[[601,") && !all.substring(unticked).contains("[602,"));
    }

    @Test
    public void onlyRunningRecordsCanBeStopped() {
        // 602 has status 0, so the stop is refused with a message and no confirmation is asked.
        Host host = run(progress("{\"select\": [602], \"on\": \"billlistap\"}, {\"click\": \"progstop\", \"form\": \"emr_showprogress\"}"));
        assertTrue(text(host.getLines()), text(host.getLines()).contains("请选择运行中状态的记录。"));
    }

    @Test
    public void theLogsOfARunAndOfItsOrganisationsAreShown() {
        // viewlog on 602 shows its run log, and viewdetaillog opens emr_mergedetaillog for that
        // run. Row 611 there then opens its rule log. Every select names its form because two
        // lists share the billlistap key.
        Host host = run(progress("{\"select\": [602], \"on\": \"billlistap\"}, {\"op\": \"viewlog\", \"form\": \"emr_showprogress\"}, {\"select\": [602], \"on\": \"billlistap\", \"form\": \"emr_showprogress\"},"
                + "{\"op\": \"viewdetaillog\", \"form\": \"emr_showprogress\"}, {\"select\": [611], \"on\": \"billlistap\", \"form\": \"emr_mergedetaillog\"},"
                + "{\"op\": \"viewrulelog\", \"form\": \"emr_mergedetaillog\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"args\":[\"E01 done\"]"));
        assertTrue(all, all.contains("\"formId\":\"emr_mergedetaillog\""));
        assertTrue(all, all.contains("[[611,\"E01\""));
        assertTrue(all, all.contains("\"args\":[\"rule R1 ok\"]"));
    }

    @Test
    public void costTimeIsShownInHoursMinutesAndSeconds() {
        // Trace: 0 to 65000 ms is 65 s, shown as 1 minute 5 seconds with no hour part. 3601000 ms
        // is 3601 s, shown as 1 hour 0 minutes 1 second, so a zero minute part is kept once hours
        // appear.
        assertEquals("1分5秒", MergeProcessHelper.dealCostTime(new java.util.Date(0), new java.util.Date(65000)));
        assertEquals("1时0分1秒", MergeProcessHelper.dealCostTime(new java.util.Date(0), new java.util.Date(3601000)));
    }
}
