/*
 * Checks that the merge structure copy dialog validates its input before it returns anything. The
 * dialog is opened with a source scenario, year and period, given as ids above the int range. The
 * script clicks OK four times. The first two clicks keep the source year. The third uses a new
 * year but chooses no merge information. The fourth should succeed, and the view's return data
 * must then carry the new year and the chosen flag.
 */
package kd.epm.emr.formplugin.invest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Copying a merge structure needs another scenario, year or period and at least one kind of merge information. */
public class EmrInvMergeStructCopyPluginTest {

    /**
     * Each click of btn_ok acts on the values set so far, so the order of the set steps decides
     * which check each click runs into.
     */
    @Test
    public void theTargetMustDifferAndSomethingMustBeCopied() {
        // Ids beyond the int range, so the opener's parameters are longs as the relation search page passes them.
        String members = "\"epbs_scenariomembertree\": [{\"id\": 3000000502, \"number\": \"Budget\", \"dimension\": 15, \"model\": 1}],"
                + "\"epbs_fymembertree\": [{\"id\": 3000000202, \"number\": \"FY2030\", \"dimension\": 12, \"model\": 1},"
                + " {\"id\": 3000000203, \"number\": \"FY2031\", \"dimension\": 12, \"model\": 1}],"
                + "\"epbs_periodmembertree\": [{\"id\": 3000000302, \"number\": \"M12\", \"dimension\": 13, \"model\": 1}]";
        Host host = BaseData.run(BaseData.script(members, "emr_mergestructcopy",
                "\"KEY_MODEL_ID\": 1, \"domain\": 21, \"scenario\": 3000000502, \"year\": 3000000202, \"period\": 3000000302",
                "{\"set\": \"year\", \"value\": 3000000202}, {\"set\": \"period\", \"value\": 3000000302}, {\"set\": \"mergenode\", \"value\": false},"
                        + " {\"set\": \"mergestruct\", \"value\": false}, {\"click\": \"btn_ok\"}, {\"set\": \"mergenode\", \"value\": true}, {\"click\": \"btn_ok\"}, {\"set\": \"mergenode\", \"value\": false},"
                        + " {\"set\": \"year\", \"value\": 3000000203}, {\"click\": \"btn_ok\"},"
                        + " {\"set\": \"mergenode\", \"value\": true}, {\"set\": \"copyway\", \"value\": \"1\"}, {\"click\": \"btn_ok\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The second click has mergenode set to true but still uses the source year, so only the
        // rule that the target must differ from the source can refuse it.
        assertTrue(out, out.contains("目标情景财年期间不能与源情景财年期间一致。"));
        // The third click has year FY2031 (3000000203) but both kinds of merge information are
        // false, so the empty-choice rule refuses it.
        assertTrue(out, out.contains("请选择至少一项合并信息。"));
        // The return data comes from the last click, which uses the new year, mergenode set to
        // true and copyway "1".
        Map<?, ?> back = (Map<?, ?>) host.getView().getReturnData();
        // The expected value is a long literal, and assertEquals compares it with equals. An
        // Integer would therefore not match, and 3000000203 is above Integer.MAX_VALUE
        // (2147483647) in any case.
        assertEquals(3000000203L, back.get("yearId"));
        assertEquals(Boolean.TRUE, back.get("mergenode"));
    }
}
