/*
 * Drives the app home page through Host. One test checks that opening it runs each epbs_upgrade
 * task whose number the plugin lists, once across two openings. The other checks that closing tabs
 * releases the report-open locks held under the tab names. NotingUpgrade records each run as
 * appId:key in a static list, which the first test asserts on.
 */
package kd.epm.emr.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import standin.Host;
import standin.Store;

/** The app home, run through the host stand-in. */
public class EmrBizAppHomePluginTest {

    /** An upgrade task that only notes that it ran. */
    public static class NotingUpgrade extends AbstractTask {
        /**
         * The list is static and never cleared, so it gathers the runs of every instance the host
         * creates. The assertion on it expects no other test to run this task.
         */
        static final List<String> RUNS = new ArrayList<>();

        @Override
        public void execute(RequestContext requestContext, Map<String, Object> params) {
            RUNS.add(params.get("appId") + ":" + params.get("key"));
        }
    }

    @Test
    public void openingTheAppHomeRunsTheListedUpgradesOnce() {
        Store.get().reset();
        String task = NotingUpgrade.class.getName();
        String data = "{\"data\": {\"epbs_upgrade\": ["
                + "{\"id\": 1, \"number\": \"emr_bizmodel_upgrade\", \"taskclass\": \"" + task + "\"},"
                + "{\"id\": 2, \"number\": \"emr_metadata_upgrade\", \"taskclass\": \"" + task + "\"},"
                + "{\"id\": 3, \"number\": \"not_on_the_list\", \"taskclass\": \"" + task + "\"}]}}";
        // The first opening loads the three rows and runs the two listed upgrades. The second
        // opening, with no data, must run neither again, and not_on_the_list never runs.
        Host.run(data);
        Host.run(null);
        assertEquals(Arrays.asList("emr:emr_bizmodel_upgrade", "emr:emr_metadata_upgrade"), NotingUpgrade.RUNS);
    }

    @Test
    public void closingTabsReleasesTheirOpenReportLocks() {
        Host home = Host.run(null);
        // The home page must register its tab-close listener; without it the close step below
        // would release nothing.
        assertTrue(String.join("\n", home.getLines()).contains("tabClose:" + EmrBizAppHomePlugin.class.getName()));
        EmrDLockUtil.lockOpenReport("tabA");
        EmrDLockUtil.lockOpenReport("tabB");
        EmrDLockUtil.lockOpenReport("tabC");
        // tabA is already locked, so a second attempt to open it fails.
        assertFalse(EmrDLockUtil.tryOpenReport("tabA"));

        // Closing tabA and tabB on _submaintab_ should release exactly their two locks.
        List<String> lines = home.step("{\"closeTabs\": [\"tabA\", \"tabB\"], \"on\": \"_submaintab_\"}");

        assertFalse(lines.toString(), lines.toString().contains("exception"));
        assertTrue(EmrDLockUtil.tryOpenReport("tabA"));
        assertTrue(EmrDLockUtil.tryOpenReport("tabB"));
        // tabC was not closed, so its lock still holds.
        assertFalse(EmrDLockUtil.tryOpenReport("tabC"));
        // Releasing tabC keeps the lock from leaking into later tests, which share the same lock
        // state.
        EmrDLockUtil.unLockOpenReport("tabC");
    }
}
