/*
 * Opens the two share rule debug pages for SR01's logic on business model 31 and factor F1, then
 * reads the entry rows the pages built. The result page splits each BM1 source amount by the
 * factor weights and keeps both totals in the page cache. The origin page keeps only the source
 * rows of the members given in filterParams. column turns one field of every row into a list, so a
 * whole column can be compared as one string.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

/** The share rule debug tabs: the source rows (filtered by the run members) and the shared result. */
public class ShareRuleDebugTest {
    /**
     * factorjson selects share type "1" with factor 61 (F1). The rule, logic id and business model
     * ids match SR01 in RulesData.
     */
    private static final String PARAMS = "\"model\": 1, \"domain\": 21, \"rule\": 3000000091, \"logicId\": 3000000911, \"bizmodel\": 31,"
            + " \"origin_bizmodel\": 31, \"factorjson\": \"{\\\"factorShareType\\\":\\\"1\\\",\\\"shareFactorId\\\":61}\"";

    private static List<String> column(Host h, String key) {
        // List.toString gives "[a, b, ...]", which the tests compare against literal strings.
        return h.getView().getModel().getEntryEntity("entryentity").stream().map((DynamicObject r) -> r.getString(key)).collect(Collectors.toList());
    }

    @Test
    public void resultSplitsEachSourceAmountByTheFactorWeights() {
        Host h = RulesData.run("emr_shareruledebug_result", PARAMS + ", \"debugEnumValue\": \"result\"", "");
        // 100 and 40 split 3:1 between E01 and E02; the totals row is not shown
        assertEquals("[75, 25, 30, 10]", column(h, "sf_amount").toString());
        assertEquals("[E01|Entity 01, E02|Entity 02, E01|Entity 01, E02|Entity 02]", column(h, "sf_entity").toString());
    }

    @Test
    public void resultTotalsCountEachSourceAmountOnce() {
        Host h = RulesData.run("emr_shareruledebug_result", PARAMS + ", \"debugEnumValue\": \"result\"", "");
        // Before sharing the total is 100 + 40 = 140. After sharing it is 75 + 25 + 30 + 10 = 140
        // again, so no source amount is counted twice.
        assertEquals("分摊前合计：Amount,140;", h.getView().getPageCache().get("sumbeforeshare"));
        assertEquals("分摊后合计：Amount,140;", h.getView().getPageCache().get("sumaftershare"));
    }

    @Test
    public void sourceTabKeepsOnlyTheRowsOfTheRunMembers() {
        // The filter names the Entity member E01 (member id 102), so E02's 40 row is dropped and
        // only E01's 100 remains.
        Host h = RulesData.run("emr_shareruledebug_origin", PARAMS + ", \"debugEnumValue\": \"origin\","
                + " \"filterParams\": \"[{\\\"dimNum\\\":\\\"Entity\\\",\\\"memberId\\\":\\\"102\\\",\\\"memberNumber\\\":\\\"E01\\\"}]\"", "");
        assertEquals("[100]", column(h, "sf_amount").toString());
    }
}
