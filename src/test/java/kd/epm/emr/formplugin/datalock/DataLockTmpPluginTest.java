/*
 * Drives the data-lock list through one scripted session. It picks model, domain and year, adds
 * organisation 101 under scope 40 and periods 302 and 303, applies the filter, then locks selected
 * rows and later unlocks one. The Host returned by BaseData.run keeps the view open, so the later
 * step calls act on the same page. Store holds the emr_datalock rows that the assertions count
 * after each action.
 */
package kd.epm.emr.formplugin.datalock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;
import standin.Store;

/** Data locks by organisation and period, locked and unlocked from the lock list. */
public class DataLockTmpPluginTest {

    @Test
    public void locksAndUnlocksTheSelectedOrganisations() {
        // The first lock item click comes before any select step, so it runs with no row selected.
        // The second lock click runs after rows 0 and 1 are selected.
        String script = BaseData.script("", "emr_datalocklist", "\"appId\": \"emr\"",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21}, {\"set\": \"year\", \"value\": 202},"
                        + "{\"click\": \"dim_entity\"}, {\"node\": \"101\", \"on\": \"lefttree\"}, {\"set\": \"showscope\", \"value\": \"40\"},"
                        + "{\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"},"
                        + "{\"click\": \"dim_period\"}, {\"node\": \"302\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"},"
                        + "{\"node\": \"303\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"},"
                        + "{\"click\": \"reportfilterap\"},"
                        + "{\"item\": \"lock\", \"on\": \"toolbarap\"},"
                        + "{\"select\": [0, 1], \"on\": \"treeentryentity\"}, {\"item\": \"lock\", \"on\": \"toolbarap\"}");
        // the period F7 lists leaf members only
        Host h = BaseData.run(script.replace("\"parent\": 301,", "\"parent\": 301, \"isleaf\": true,"));
        String all = BaseData.text(h.getLines());
        BaseData.assertNoException(h);
        assertTrue(all, all.contains("请选择需要操作的行记录。"));
        // After the second lock, the output sets both period columns, p_0 and p_1, to true.
        assertTrue(all, all.contains("\"keys\":[\"p_0\",\"p_1\"],\"value\":true"));
        List<DynamicObject> locks = Store.get().rows("emr_datalock");
        // Four lock rows come from the two selected organisation rows, each locked for the two
        // periods shown as p_0 and p_1.
        assertEquals(4, locks.size());

        // Only row 1 is selected before unlocking, so the locks of row 0 must survive.
        h.step("{\"select\": [1], \"on\": \"treeentryentity\"}");
        h.step("{\"item\": \"unlock\", \"on\": \"toolbarap\"}");
        locks = Store.get().rows("emr_datalock");
        assertEquals(2, locks.size());
        // Only organisation 101's two locks remain, so row 0 was organisation 101 and row 1 held
        // another organisation.
        assertEquals("[101]", locks.stream().map(r -> r.getLong("entity")).distinct().collect(Collectors.toList()).toString());
        // The unlocked row reads false in p_0, while the still locked row 0 keeps true.
        assertEquals(Boolean.FALSE, h.getView().getModel().getValue("p_0", 1));
        assertEquals(Boolean.TRUE, h.getView().getModel().getValue("p_0", 0));
    }
}
